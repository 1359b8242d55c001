/*
 * Starts MainActivity through Page and checks that both registered plug-ins were loaded for this
 * activity and answer calls sent over the bridge.
 */
package com.bellaren.cineflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsBothPluginsWhichAnswerThroughTheBridge() throws Exception {
        Page page = new Page();
        assertSame(page.activity, NativePlayerPlugin.current.getContext());
        assertEquals(true, page.call("NativePlayer", "isAvailable", "{}").get("available"));
        // call waits until set resolves and fails if it is rejected, so the get below runs after
        // the value is stored.
        page.call("SecureStoragePlugin", "set", "{key: 'k', value: 'v'}");
        assertEquals("v", page.call("SecureStoragePlugin", "get", "{key: 'k'}").get("value"));
        assertFalse(page.activity.isFinishing());
    }
}
