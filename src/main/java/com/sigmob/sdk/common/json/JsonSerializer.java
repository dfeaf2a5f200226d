/*
 * Wraps one shared Gson instance, which maps JSON keys to fields by their declared names, such as
 * placement_id.
 */
package com.sigmob.sdk.common.json;

import com.google.gson.Gson;

/**
 * The SDK's JSON, through Gson.
 */
public class JsonSerializer {

    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
