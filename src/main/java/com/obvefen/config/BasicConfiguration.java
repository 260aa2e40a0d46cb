/*
 * Reads string settings from a Properties object, treating a null Properties as empty, so every
 * lookup then returns the caller's default and iteration yields no keys. Typed lookups parse the
 * stored string into a boxed number, Boolean or String, and fall back to the default when the
 * value is missing, empty or unparsable. Iteration walks the key set from keys(), and asMap copies
 * each of those keys through getValue into a read-only snapshot.
 */
package com.obvefen.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class BasicConfiguration implements Configuration {
	
	private Properties properties;
	
	public BasicConfiguration(Properties props) {
		properties = props;
	}
	
	public Properties getProperties() {
		return properties;
	}

	@Override
	public final Map<String, String> asMap() {
		Map<String, String> result = new HashMap<String, String>();
		// Keys come from iterator() and so from keys(), and values go through the overridable
		// getValue(key, null), so subclasses that change either one shape the map.
		for (String key : this) {
			result.put(key, getValue(key));
		}
		// The map wraps a fresh HashMap, so later changes to the properties are not reflected in a
		// map that was already returned.
		return Collections.unmodifiableMap(result);
	}

	@Override
	public Iterator<String> iterator() {
		return keys().iterator();
	}

	@Override
	public final String getValue(String key) {
		return getValue(key, null);
	}
	
	/* (non-Javadoc)
	 * @see com.obvefen.config.Configuration#getValue(String key, String defaultValue)
	 */
	@Override
	public String getValue(String key, String defaultValue) {
		String value = defaultValue;
		if (properties != null)
			value = properties.getProperty(key, defaultValue);
		return value;
	}

	@Override
	public <T> T getValue(Class<T> cls, String key, T defaultValue) {
		String value = getValue(key, null);
		// Absent and empty values are treated alike, so a key set to "" yields defaultValue for
		// every type, including String.
		if (value == null || value.length() == 0) {
			return defaultValue;
		}
		// Parse failures fall to defaultValue, e.g. Integer with "12x" gives the default;
		// Boolean.valueOf never throws, so "yes" gives false, not the default.
		try {
			if (Short.class.equals(cls)) {
				return cls.cast(Short.valueOf(value));
			} else if (Integer.class.equals(cls)) {
				return cls.cast(Integer.valueOf(value));
			} else if (Long.class.equals(cls)) {
				return cls.cast(Long.valueOf(value));
			} else if (Boolean.class.equals(cls)) {
				return cls.cast(Boolean.valueOf(value));
			} else if (Double.class.equals(cls)) {
				return cls.cast(Double.valueOf(value));
			} else if (Float.class.equals(cls)) {
				return cls.cast(Float.valueOf(value));
			} else if (String.class.equals(cls)) {
				return cls.cast(value);
			}
		} catch (Exception e) {
			// ignore - used defaultValue
		}
		// Reached on parse failure and for any class other than the seven listed, even when a
		// value is present.
		return defaultValue;
	}

	protected Set<String> keys() {
		@SuppressWarnings("rawtypes")
        Set<?> keys = properties == null ? Collections.emptySet() : properties.keySet();
		return (Set) keys;
	}
}
