/*
 * Checks MimeUtil's content sniffing, content-type parameter parsing and upload file-type groups.
 * getMimeType inspects leading bytes and, when a file name is given, its extension.
 * addFileTypeMimes registers named groups of MIME types, which
 * getDetectableFileTypesWithSelectedFirst and areMimeTypesInAllowedFileTypes then consult.
 */
package com.obvefen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class MimeUtilTest {

    @Test
    void detectionAndExtensions() {
        // Detection goes by leading bytes: the %PDF header and the PNG signature.
        assertEquals("application/pdf", MimeUtil.getMimeType("%PDF-1.4\n%more".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("image/png", MimeUtil.getMimeType(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0}));
        byte[] text = "a,b\n1,2\n".getBytes(StandardCharsets.US_ASCII);
        // The same bytes are text/plain on content alone but text/csv when the file name ends in
        // .csv.
        assertEquals("text/csv", MimeUtil.getMimeType(new ByteArrayInputStream(text), "data.csv"));
        assertEquals("text/plain", MimeUtil.getMimeType(text));
        assertEquals("pdf", MimeUtil.getMimeTypeExtension("application/pdf"));
        // A type with no known extension gives null.
        assertNull(MimeUtil.getMimeTypeExtension("application/x-no-such-type"));
    }

    @Test
    void contentTypeParameters() {
        // Quotes around a value are removed, and an = inside a value is kept, so boundary=a=b
        // yields "a=b".
        assertEquals("UTF-8", MimeUtil.getContentTypeParameter("text/html; charset=\"UTF-8\"", "charset", "x"));
        assertEquals("a=b", MimeUtil.getContentTypeParameter("multipart/form-data;boundary=a=b", "boundary", "x"));
        // A missing parameter or a null content type returns the supplied default.
        assertEquals("x", MimeUtil.getContentTypeParameter("text/html", "charset", "x"));
        assertEquals("x", MimeUtil.getContentTypeParameter(null, "charset", "x"));
    }

    @Test
    void uploadFileTypes() {
        MimeUtil.addFileTypeMimes("text", "text/plain");
        MimeUtil.addFileTypeMimes("pdf", "application/pdf");
        MimeUtil.addFileTypeMimes("images", "image/png, IMAGE/JPEG");
        // Registered with a blank list, "empty" does not show up among the detectable types below.
        MimeUtil.addFileTypeMimes("empty", " ");
        MimeUtil.addFileTypeMimes(" ", "text/html");

        // Selected known groups lead, here pdf then text, followed by the unselected images; the
        // unknown name is dropped.
        assertEquals(Arrays.asList("pdf", "text", "images"),
                MimeUtil.getDetectableFileTypesWithSelectedFirst(Arrays.asList("text", "pdf", "unknown")));
        // image/jpeg matches "IMAGE/JPEG" registered under images, so the comparison ignores case;
        // text/html also passes though neither allowed group lists it.
        assertTrue(MimeUtil.areMimeTypesInAllowedFileTypes(Arrays.asList("text/html", "image/jpeg"), Arrays.asList("pdf", "images")));
        // An unknown group name grants nothing, and an empty allowed list rejects every type.
        assertFalse(MimeUtil.areMimeTypesInAllowedFileTypes(List.of("image/jpeg"), Arrays.asList("pdf", "unknown")));
        assertFalse(MimeUtil.areMimeTypesInAllowedFileTypes(List.of("image/jpeg"), List.of()));
    }
}
