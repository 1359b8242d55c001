package com.bellaren.cineflow;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Point d'entrée : la page web, dans le pont Capacitor, appelle les deux plug-ins natifs.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which creates and loads them.
        registerPlugin(NativePlayerPlugin.class);
        registerPlugin(SecureStoragePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
