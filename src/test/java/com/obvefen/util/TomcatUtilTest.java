/*
 * Checks TomcatUtil's capture of System.out. With System.out replaced by Tomcat's
 * SystemLogHandler, setSystemLogHandlerThread starts capturing and unsetSystemLogHandlerThread
 * returns what was printed in between. The class loader argument is where the Tomcat classes are
 * looked up.
 */
package com.obvefen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.tomcat.util.log.SystemLogHandler;
import org.junit.jupiter.api.Test;

class TomcatUtilTest {

    @Test
    void capturesOutputBetweenStartAndStop() {
        PrintStream out = System.out;
        // Capture works through SystemLogHandler, so it is installed first and the original stream
        // restored in finally.
        System.setOut(new SystemLogHandler(out));
        ClassLoader cl = getClass().getClassLoader();
        try {
            TomcatUtil.setSystemLogHandlerThread(cl);
            System.out.print("captured text");
            assertEquals("captured text", TomcatUtil.unsetSystemLogHandlerThread(cl));
        } finally {
            System.setOut(out);
        }
    }

    @Test
    void classLoaderWithoutTomcatGivesNull() throws Exception {
        // A loader with no URLs and no parent cannot see the Tomcat classes; set does not fail and
        // unset returns null.
        try (URLClassLoader bare = new URLClassLoader(new URL[0], null)) {
            TomcatUtil.setSystemLogHandlerThread(bare);
            assertNull(TomcatUtil.unsetSystemLogHandlerThread(bare));
        }
    }
}
