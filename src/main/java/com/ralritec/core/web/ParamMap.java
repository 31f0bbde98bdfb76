package com.ralritec.core.web;

import java.util.HashMap;

/**
 * Named parameters of a web service request, sent as one JSON object. Null values are left out.
 */
public class ParamMap extends HashMap<String, Object> {

    public static ParamMap create() {
        return new ParamMap();
    }

    public ParamMap add(String key, Object value) {
        put(key, value);
        return this;
    }
}
