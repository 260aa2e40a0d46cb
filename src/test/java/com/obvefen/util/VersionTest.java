/*
 * Checks Version: toString appends "+revision" when a revision is set, and each newly built
 * instance becomes the one Version.get returns.
 */
package com.obvefen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void versionAndRevision() {
        Version v = new Version("9.1.2", "abc123");
        assertEquals("9.1.2", v.getVersion());
        assertEquals("abc123", v.getRevision());
        assertEquals("9.1.2+abc123", v.toString());
        // Building a Version makes it the current one, so get returns v here and plain after it is
        // created below.
        assertSame(v, Version.get());

        Version plain = new Version("10.0.0", null);
        assertNull(plain.getRevision());
        assertEquals("10.0.0", plain.toString());
        assertSame(plain, Version.get());
    }
}
