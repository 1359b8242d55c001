/*
 * Stand-in for Capacitor (the host program that loads the plug-ins): creates and loads each
 * plug-in, runs the page's calls by plug-in name, method name and JSON options, carries plug-in
 * events to the page's listeners, and hands activity results to @ActivityCallback methods.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public class Bridge {

    private final Activity activity;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();
    private final Map<Integer, Object[]> pendingResults = new HashMap<>();
    private int nextRequestCode = 1;

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> c : pluginClasses) {
            try {
                Plugin p = c.getDeclaredConstructor().newInstance();
                p.bridge = this;
                plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), p);
                p.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + c.getName(), e);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Runs a call as the page sends it. The answer completes with the resolved object, or
     * exceptionally with an exception whose message is the rejection's.
     */
    public CompletableFuture<JSObject> call(String pluginName, String methodName, JSObject options) {
        CompletableFuture<JSObject> answer = new CompletableFuture<>();
        PluginCall call = new PluginCall(options, answer);
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject(pluginName + " is not implemented");
            return answer;
        }
        try {
            Method m = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!m.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            // The plug-in method runs at once on the caller's thread, whereas Capacitor hands
            // plug-in calls to its own background thread.
            m.invoke(plugin, call);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            call.reject(pluginName + "." + methodName + " is not implemented");
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause().getMessage()));
        }
        return answer;
    }

    /** A listener of the page for one plug-in's event. */
    public void addListener(String pluginName, String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(pluginName + "/" + eventName, k -> new ArrayList<>()).add(listener);
    }

    void notifyListeners(Plugin plugin, String eventName, JSObject data) {
        String name = plugin.getClass().getAnnotation(CapacitorPlugin.class).name();
        List<Consumer<JSObject>> l = listeners.get(name + "/" + eventName);
        if (l != null) for (Consumer<JSObject> c : l) c.accept(data);
    }

    void startActivityForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
        int requestCode = nextRequestCode++;
        pendingResults.put(requestCode, new Object[]{plugin, call, callbackName});
        // Results are matched by request code here, whereas Capacitor delivers them through
        // activity result launchers that each plug-in registers.
        activity.startActivityForResult(intent, requestCode);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        Object[] pending = pendingResults.remove(requestCode);
        if (pending == null) return;
        Plugin plugin = (Plugin) pending[0];
        for (Method m : plugin.getClass().getDeclaredMethods()) {
            if (m.isAnnotationPresent(ActivityCallback.class) && m.getName().equals(pending[2])) {
                try {
                    m.setAccessible(true);
                    m.invoke(plugin, pending[1], new ActivityResult(resultCode, data));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("callback " + pending[2], e);
                }
                return;
            }
        }
    }
}
