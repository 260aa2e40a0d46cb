/*
 * Builds, writes and parses the colon-separated message a client sends: make adds the local host's
 * address and name and a fresh random number to the caller's id and message, toString joins the
 * fields in a fixed order, and fromString splits them back. Address, name and message pass through
 * escape and unescape so that colons inside them, as in an IPv6 address such as "fe80::1", which
 * is written as "fe80%3A%3A1", survive the trip.
 */
package com.obvefen.security.http.client;

import com.obvefen.security.Constants;

import java.io.IOException;
import java.net.InetAddress;

public class SecureRequest {
    private String id;
    private String localAddr;
    private String localName;
    private String random;
    private String message;
    private String obvefenVersion;

    public static SecureRequest make(String id, String message, String obvefenVersion) throws IOException {
        SecureRequest sr = new SecureRequest();
        sr.id = id;
        InetAddress ia = InetAddress.getLocalHost();
        sr.localAddr = ia.getHostAddress();
        try {
            sr.localName = ia.getCanonicalHostName();
        } catch (Exception e) {
            sr.localName = ia.getHostName();
        }
        // A long in decimal, possibly with a leading minus, holds no colon and needs no escaping.
        sr.random = Constants.RANDOM.nextLong()+"";
        sr.message = message;
        sr.obvefenVersion = obvefenVersion;
        return sr;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(id);
        sb.append(":");
        sb.append(escape(localAddr));
        sb.append(":");
        sb.append(escape(localName));
        sb.append(":");
        sb.append(random);
        sb.append(":");
        sb.append(escape(message));
        // With no version the string has five fields, and fromString then leaves the version null.
        if (obvefenVersion != null) {
            sb.append(":").append(obvefenVersion);
        }
        return sb.toString();
    }

    public static SecureRequest fromString(String requestMsg) {
        SecureRequest sr = new SecureRequest();
        // A limit of 6 keeps any colons in the version inside the sixth part; input with fewer
        // than five fields throws ArrayIndexOutOfBoundsException.
        String[] parts = requestMsg.split(":", 6);
        sr.id = parts[0];
        sr.localAddr = unescape(parts[1]);
        sr.localName = unescape(parts[2]);
        sr.random = parts[3];
        sr.message = unescape(parts[4]);
        if (parts.length > 5) {
            sr.obvefenVersion = parts[5];
        }
        return sr;
    }

    /**
     * An IPv6 address, a host name given as one, or a message may hold ":", the field separator,
     * so such a field is written with "%" and ":" escaped as "%25" and "%3A".
     */
    static String escape(String field) {
        return field == null ? null : field.replace("%", "%25").replace(":", "%3A");
    }

    static String unescape(String field) {
        // Order matters: for the field "%3A", escape writes "%253A", and replacing "%3A" first
        // finds nothing before "%25" turns back into "%", giving "%3A"; the reverse order would
        // give "%3A" and then ":".
        return field.replace("%3A", ":").replace("%25", "%");
    }

    private SecureRequest() {
    }

    public String getId() {
        return id;
    }

    public String getLocalAddr() {
        return localAddr;
    }

    public String getLocalName() {
        return localName;
    }

    public String getMessage() {
        return message;
    }

    public String getRandom() {
        return random;
    }

    public String getObvefenVersion() {
        return obvefenVersion;
    }
}
