package com.bellaren.cineflow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start: launches MainActivity and calls the plug-ins as the page does. Not part of the test run. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Page page = new Page();
        System.out.println("MainActivity started: " + !page.activity.isFinishing());
        System.out.println("NativePlayer.isAvailable -> " + page.call("NativePlayer", "isAvailable", "{}"));
        System.out.println("SecureStoragePlugin.set -> "
                + page.call("SecureStoragePlugin", "set", "{key: 'demo', value: 'bonjour'}"));
        System.out.println("SecureStoragePlugin.get -> "
                + page.call("SecureStoragePlugin", "get", "{key: 'demo'}"));
    }
}
