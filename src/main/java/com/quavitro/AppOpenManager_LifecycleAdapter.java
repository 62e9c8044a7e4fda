/*
 * Routes lifecycle events from an observed owner to AppOpenManager, calling its onStart when the
 * owner reaches the started state and ignoring every other event.
 */
package com.quavitro;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class AppOpenManager_LifecycleAdapter implements GeneratedAdapter {
    final AppOpenManager appOpenManager;

    AppOpenManager_LifecycleAdapter(AppOpenManager appOpenManager) {
        this.appOpenManager = appOpenManager;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // The catch-all dispatch pass does nothing here; ON_START is handled on its own pass.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onStart", 1)) {
                appOpenManager.onStart();
            }
        }
    }
}
