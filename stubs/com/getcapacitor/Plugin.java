// Stand-in for Capacitor's Android runtime (not served as a Maven artifact): the base of a plug-in.
package com.getcapacitor;

import android.content.Context;

public class Plugin {

    private Context context;

    // The host hands the plug-in its Context.
    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
