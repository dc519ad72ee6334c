/*
 * Registers the app's seven native plugin classes on the bridge activity while it is created, so
 * the web layer can call them.
 */
package com.torlavel.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register our native plugins before calling super.onCreate.
        registerPlugin(TorlavelWidgetPlugin.class);
        registerPlugin(TorlavelPermsPlugin.class);
        registerPlugin(TorlavelHotspotPlugin.class);
        registerPlugin(TorlavelAutoConnectPlugin.class);
        registerPlugin(TorlavelTrackPlugin.class);
        registerPlugin(TorlavelVoicePlugin.class);
        registerPlugin(TorlavelCompanionPlugin.class);
        // The registrations come before super.onCreate, as the existing note asks, so the bridge
        // started there already knows every plugin.
        super.onCreate(savedInstanceState);
    }
}
