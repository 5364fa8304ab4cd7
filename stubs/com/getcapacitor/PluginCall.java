// Stand-in for Capacitor's Android runtime (not served as a Maven artifact): one call from JavaScript.
package com.getcapacitor;

public class PluginCall {

    private JSObject resolved;

    public void resolve(JSObject data) {
        resolved = data;
    }

    // What the plug-in resolved, for the host to hand back to JavaScript.
    public JSObject getResolved() {
        return resolved;
    }
}
