/* Stand-in for Capacitor (the host program that loads the plug-ins): the base of every plug-in. */
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;

public class Plugin {

    Bridge bridge;

    public Context getContext() {
        return bridge.getActivity();
    }

    /** Called once by the bridge after the plug-in is created. */
    public void load() {
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.notifyListeners(this, eventName, data);
    }

    /** Starts the activity; its result goes to this plug-in's @ActivityCallback method named callbackName. */
    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startActivityForResult(this, call, intent, callbackName);
    }
}
