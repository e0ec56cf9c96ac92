/*
 * Stand-in for the obfuscated analytics library's hit builder (com.google.a.a.a.au), which no
 * registry here serves: it only collects the event's fields for p to log.
 */
package com.google.a.a.a;

import java.util.LinkedHashMap;
import java.util.Map;

public class au {
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    /** An event hit: category, action, label and value. */
    public static au a(String category, String action, String label, Long value) {
        au builder = new au();
        builder.fields.put("category", category);
        builder.fields.put("action", action);
        builder.fields.put("label", label);
        builder.fields.put("value", String.valueOf(value));
        return builder;
    }

    /** The hit's fields. */
    public Map<String, String> a() {
        return fields;
    }
}
