package com.obvefen.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BasicConfigurationTest {

    @Test
    void valuesTypedValuesMapAndIteration() {
        Properties p = new Properties();
        p.setProperty("n", "42");
        p.setProperty("bad", "x4");
        p.setProperty("flag", "true");
        p.setProperty("d", "2.5");
        p.setProperty("empty", "");
        Configuration c = new BasicConfiguration(p);

        assertEquals("42", c.getValue("n"));
        assertNull(c.getValue("missing"));
        assertEquals("dflt", c.getValue("missing", "dflt"));
        assertEquals(42, c.getValue(Integer.class, "n", 0));
        assertEquals(42L, c.getValue(Long.class, "n", 0L));
        assertEquals((short) 42, c.getValue(Short.class, "n", (short) 0));
        assertEquals(2.5, c.getValue(Double.class, "d", 0.0));
        assertEquals(Boolean.TRUE, c.getValue(Boolean.class, "flag", false));
        assertEquals(7, c.getValue(Integer.class, "bad", 7));
        assertEquals(7, c.getValue(Integer.class, "empty", 7));
        assertEquals(7, c.getValue(Integer.class, "missing", 7));
        assertEquals("42", c.getValue(String.class, "n", "s"));
        assertEquals(2.5f, c.getValue(Float.class, "d", 0f));

        Map<String, String> map = c.asMap();
        assertEquals(5, map.size());
        assertEquals("x4", map.get("bad"));
        Set<String> keys = new HashSet<>();
        c.forEach(keys::add);
        assertEquals(p.stringPropertyNames(), keys);

        assertEquals("dflt", new BasicConfiguration(null).getValue("n", "dflt"));
        assertEquals(Map.of(), new BasicConfiguration(null).asMap());
    }
}
