/*
 * Stand-in for Play Core's appupdate.AppUpdateManagerFactory (see README): no Play Store runs here,
 * so each application gets one in-memory store, and a test's own create(context) reaches it.
 */
package com.google.android.play.core.appupdate;

import android.content.Context;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import java.util.Map;
import java.util.WeakHashMap;

public class AppUpdateManagerFactory {

    private static final Map<Context, AppUpdateManager> stores = new WeakHashMap<>();

    public static synchronized AppUpdateManager create(Context context) {
        return stores.computeIfAbsent(context.getApplicationContext(), FakeAppUpdateManager::new);
    }
}
