/*
 * Holds the reply to a SecureRequest: make copies the request's id, address, name and random
 * number, then adds the reply message and a fresh random number of its own, and toString and
 * fromString write and read these as six colon-separated fields.
 */
package com.obvefen.security.http.client;

import com.obvefen.security.Constants;

public class SecureResponse {
    private String id;
    private String localAddr;
    private String localName;
    private String random;
    private String message;
    private String responseRandom;

    public static SecureResponse make(SecureRequest request, String message) {
        SecureResponse sr = new SecureResponse();
        sr.id = request.getId();
        sr.localAddr = request.getLocalAddr();
        sr.localName = request.getLocalName();
        sr.random = request.getRandom();
        sr.message = message;
        sr.responseRandom = Constants.RANDOM.nextLong()+"";
        return sr;
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(id);
        sb.append(":");
        sb.append(SecureRequest.escape(localAddr));
        sb.append(":");
        sb.append(SecureRequest.escape(localName));
        sb.append(":");
        sb.append(random);
        sb.append(":");
        sb.append(responseRandom);
        sb.append(":");
        // The message is the last field and is not escaped; the split limit in fromString keeps
        // any colons it holds inside the sixth part.
        sb.append(message);
        return sb.toString();
    }

    public static SecureResponse fromString(String response) {
        SecureResponse sr = new SecureResponse();
        // A string with fewer than six fields throws ArrayIndexOutOfBoundsException.
        String[] parts = response.split(":", 6);
        sr.id = parts[0];
        sr.localAddr = SecureRequest.unescape(parts[1]);
        sr.localName = SecureRequest.unescape(parts[2]);
        sr.random = parts[3];
        sr.responseRandom = parts[4];
        sr.message = parts[5];
        return sr;
    }

    private SecureResponse() {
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

    /**
     * Returns the random number generated in make, not the one echoed from the request.
     */
    public String getRandom2() {
        return responseRandom;
    }
}
