/*
 * Declares an iterable set of string settings with defaulted, typed and map-snapshot lookups.
 */
package com.obvefen.config;

import java.util.Map;

public interface Configuration
    extends Iterable<String> {

    public Map<String, String> asMap();

    public String getValue(String key, String defaultValue);

	public <T> T getValue(Class<T> cls, String key, T defaultValue);

    public String getValue(String key);

}
