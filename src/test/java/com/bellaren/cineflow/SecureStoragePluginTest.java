/*
 * Calls the SecureStoragePlugin's set, get and remove through the bridge. The tests read the
 * plug-in's SharedPreferences file directly to check that stored values are encoded, and that an
 * altered entry is refused.
 */
package com.bellaren.cineflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureStoragePluginTest {

    private static final String STORE = "SecureStoragePlugin";
    private Page page;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        page = new Page();
        // "cineflow_coffre" is the preferences file whose raw entries the tests read and alter.
        prefs = page.activity.getSharedPreferences("cineflow_coffre", Context.MODE_PRIVATE);
    }

    @Test
    public void valueSetIsReadBackAndRemoved() {
        page.call(STORE, "set", "{key: 'compte', value: 'Élodie : mot de passe €'}");
        String kept = prefs.getString("compte", "");
        // The stored form is two Base64 parts joined by a colon, and it must not contain the plain
        // text.
        assertTrue(kept.matches("[A-Za-z0-9+/=]+:[A-Za-z0-9+/=]+"));
        assertFalse(kept.contains("Élodie"));
        assertEquals("Élodie : mot de passe €", page.call(STORE, "get", "{key: 'compte'}").optString("value"));
        page.call(STORE, "remove", "{key: 'compte'}");
        assertFalse(page.call(STORE, "get", "{key: 'compte'}").has("value"));
    }

    @Test
    public void absentKeysResolveEmptyAndMissingArgumentsReject() {
        assertFalse(page.call(STORE, "get", "{key: 'rien'}").has("value"));
        page.call(STORE, "remove", "{key: 'rien'}");
        assertEquals("Clé ou valeur manquante", page.rejection(STORE, "set", "{key: 'k'}"));
        assertEquals("Clé ou valeur manquante", page.rejection(STORE, "set", "{value: 'v'}"));
        assertEquals("Clé manquante", page.rejection(STORE, "get", "{}"));
    }

    @Test
    public void alteredEntryIsRejected() {
        page.call(STORE, "set", "{key: 'k', value: 'v'}");
        String kept = prefs.getString("k", "");
        // Replacing the last four characters changes the second part's bytes, so get must reject
        // with "Coffre indisponible" instead of returning a value.
        prefs.edit().putString("k", kept.substring(0, kept.length() - 4) + "AAA=").commit();
        assertEquals("Coffre indisponible", page.rejection(STORE, "get", "{key: 'k'}"));
    }
}
