/*
 * Tests the text form of SecureRequest and SecureResponse, where toString joins fields with colons
 * and fromString splits them back. A request carries id, local address, local name, a random
 * value, message and an optional version. A response made from a request copies its id, addresses
 * and random value and adds a second random value. Address fields are percent-decoded on reading,
 * as the IPv6 case shows, and a message containing a colon still comes back whole.
 */
package com.obvefen.security.http.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class SecureMessageTest {

    @Test
    void requestAndResponseRoundTripThroughText() throws Exception {
        // make supplies address, name and random itself, so the test compares them with the
        // original request rather than with fixed values.
        SecureRequest request = SecureRequest.make("LIC-1", "ping", "9.1.0");
        SecureRequest readRequest = SecureRequest.fromString(request.toString());
        assertEquals("LIC-1", readRequest.getId());
        assertEquals(request.getLocalAddr(), readRequest.getLocalAddr());
        assertEquals(request.getLocalName(), readRequest.getLocalName());
        assertEquals(request.getRandom(), readRequest.getRandom());
        assertEquals("ping", readRequest.getMessage());
        assertEquals("9.1.0", readRequest.getObvefenVersion());

        // The response echoes the request's random value and adds random2, which must differ from
        // it.
        SecureResponse response = SecureResponse.make(readRequest, "ok:valid");
        SecureResponse readResponse = SecureResponse.fromString(response.toString());
        assertEquals("LIC-1", readResponse.getId());
        assertEquals(request.getRandom(), readResponse.getRandom());
        assertEquals(response.getRandom2(), readResponse.getRandom2());
        assertNotEquals(readResponse.getRandom(), readResponse.getRandom2());
        assertEquals("ok:valid", readResponse.getMessage());
    }

    @Test
    void colonsInAddressesNamesAndMessagesSurviveTheRoundTrip() throws Exception {
        SecureRequest request = SecureRequest.fromString(SecureRequest.make("LIC-1", "ping:1", "9.1.0").toString());
        assertEquals("ping:1", request.getMessage());
        assertEquals("9.1.0", request.getObvefenVersion());

        // The colons and percent sign of the IPv6 text are written as %3A and %25 so the
        // colon-separated fields stay distinct; fromString decodes them.
        String ipv6 = "fe80%3A0%3A0%3A0%3A0%3A0%3A0%3A1%25lo";
        // Five fields with no version: id, address, name, random "5" and message.
        SecureRequest fromIpv6 = SecureRequest.fromString("LIC-1:" + ipv6 + ":" + ipv6 + ":5:ping");
        assertEquals("fe80:0:0:0:0:0:0:1%lo", fromIpv6.getLocalAddr());
        assertEquals("fe80:0:0:0:0:0:0:1%lo", fromIpv6.getLocalName());
        assertEquals("ping", fromIpv6.getMessage());
        SecureResponse response = SecureResponse.fromString(SecureResponse.make(fromIpv6, "ok").toString());
        assertEquals(fromIpv6.getLocalAddr(), response.getLocalAddr());
        assertEquals(fromIpv6.getLocalName(), response.getLocalName());
        assertEquals("5", response.getRandom());
        assertEquals("ok", response.getMessage());
    }

    @Test
    void requestWithoutVersionHasNoVersionField() throws Exception {
        SecureRequest request = SecureRequest.make("LIC-1", "ping", null);
        // With a null version, toString emits only five colon-separated fields, and reading it
        // back gives a null version.
        assertEquals(5, request.toString().split(":").length);
        assertNull(SecureRequest.fromString(request.toString()).getObvefenVersion());
    }
}
