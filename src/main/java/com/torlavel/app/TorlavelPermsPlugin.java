package com.torlavel.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registered by MainActivity so the web side reaches it by the name "TorlavelPerms". The native side
 * has no methods of its own yet.
 */
@CapacitorPlugin(name = "TorlavelPerms")
public class TorlavelPermsPlugin extends Plugin {
}
