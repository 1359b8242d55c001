/*
 * Keeps string values for the web side in SharedPreferences, each encrypted with an AES-256 key
 * held in the Android Keystore. set encrypts with an IV the cipher generates and stores
 * "base64(iv):base64(ciphertext)" under the caller's key name, which itself stays in plain text.
 * get splits that entry, decrypts it, and replies with value or with an empty object when nothing
 * is stored. key() serves both set and get and creates the Keystore key on first use.
 */
package com.bellaren.cineflow;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Coffre chiffré.
 *
 * Chaque valeur est chiffrée en AES-256-GCM avec une clé générée dans
 * l'Android Keystore ; seuls l'IV et le texte chiffré sont stockés dans les
 * SharedPreferences.
 *
 * Le site ne voit que get()/set()/remove() ; il ne manipule jamais la clé.
 */
@CapacitorPlugin(name = "SecureStoragePlugin")
public class SecureStoragePlugin extends Plugin {

    /**
     * If this alias changes, get generates a fresh key and every stored entry fails to decrypt.
     */
    private static final String ALIAS = "cineflow_coffre";
    private static final String PREFS = "cineflow_coffre";

    private SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // A Keystore must be loaded before it can be queried; null means no password.
        ks.load(null);
        if (ks.containsAlias(ALIAS)) {
            return ((KeyStore.SecretKeyEntry) ks.getEntry(ALIAS, null)).getSecretKey();
        }
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // GCM with no padding matches the "AES/GCM/NoPadding" transformation used in set and get;
        // the key is usable only in that mode.
        kg.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return kg.generateKey();
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void set(PluginCall call) {
        String key = call.getString("key");
        String value = call.getString("value");
        if (key == null || value == null) { call.reject("Clé ou valeur manquante"); return; }
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is given, so the Keystore picks a random one, read back with getIV; Keystore
            // keys refuse caller-chosen IVs by default.
            c.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = c.getIV();
            byte[] enc = c.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps line breaks out, and ":" never occurs in Base64, so get can split on
            // the first colon.
            String stocke = Base64.encodeToString(iv, Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(enc, Base64.NO_WRAP);
            // apply writes in the background, so the call resolves before the value reaches disk.
            prefs().edit().putString(key, stocke).apply();
            call.resolve();
        } catch (Exception e) {
            call.reject("Coffre indisponible");
        }
    }

    @PluginMethod
    public void get(PluginCall call) {
        String key = call.getString("key");
        if (key == null) { call.reject("Clé manquante"); return; }
        String stocke = prefs().getString(key, null);
        JSObject ret = new JSObject();
        if (stocke == null) { call.resolve(ret); return; } // rien → value absent
        try {
            String[] p = stocke.split(":", 2);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the GCM tag length in bits; a tag mismatch from an altered entry or a
            // replaced key makes doFinal throw.
            c.init(Cipher.DECRYPT_MODE, key(),
                    new GCMParameterSpec(128, Base64.decode(p[0], Base64.NO_WRAP)));
            // An entry without ":" makes p[1] throw, which also ends in the rejection.
            byte[] clair = c.doFinal(Base64.decode(p[1], Base64.NO_WRAP));
            ret.put("value", new String(clair, StandardCharsets.UTF_8));
            call.resolve(ret);
        } catch (Exception e) {
            // Clé changée / entrée illisible : on rejette l'appel.
            call.reject("Coffre indisponible");
        }
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String key = call.getString("key");
        if (key == null) { call.reject("Clé manquante"); return; }
        // Removing an absent key still resolves; the Keystore key is kept.
        prefs().edit().remove(key).apply();
        call.resolve();
    }
}
