/*
 * Stand-in for Capacitor (the host program that loads the plug-ins): one call from the page, its
 * JSON options and the answer that goes back, resolved or rejected once.
 */
package com.getcapacitor;

import java.util.concurrent.CompletableFuture;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {

    private final JSObject data;
    private final CompletableFuture<JSObject> answer;

    PluginCall(JSObject data, CompletableFuture<JSObject> answer) {
        this.data = data;
        this.answer = answer;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object v = data.opt(name);
        return v instanceof String ? (String) v : defaultValue;
    }

    public Double getDouble(String name) {
        Object v = data.opt(name);
        return v instanceof Number ? ((Number) v).doubleValue() : null;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object v = data.opt(name);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object v = data.opt(name);
        // Any number is truncated here, so 2.7 gives 2; Capacitor's getInt returns only Integer
        // values and gives the default for others.
        return v instanceof Number ? ((Number) v).intValue() : defaultValue;
    }

    public JSObject getObject(String name, JSObject defaultValue) {
        Object v = data.opt(name);
        if (!(v instanceof JSONObject)) return defaultValue;
        try {
            return new JSObject(v.toString());
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        answer.complete(result);
    }

    public void reject(String message) {
        answer.completeExceptionally(new Exception(message));
    }
}
