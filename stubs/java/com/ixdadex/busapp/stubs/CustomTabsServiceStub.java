package com.ixdadex.busapp.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the browser's custom-tabs service: Robolectric binds it for "com.android.chrome", so
 * the screens that wait for that service go on and launch their page. It accepts every call and
 * keeps nothing.
 */
public class CustomTabsServiceStub extends ICustomTabsService.Stub {
    public static void bind(Application app) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("android.support.customtabs.action.CustomTabsService").setPackage("com.android.chrome"),
                new ComponentName("com.android.chrome", "CustomTabsService"), new CustomTabsServiceStub());
    }

    /**
     * warmup, newSession and mayLaunchUrl only answer true here, with nothing started, kept or
     * preloaded, whereas a browser's custom-tabs service warms its process, keeps the session tied
     * to the callback and may load the URL ahead.
     */
    @Override
    public boolean warmup(long flags) {
        return true;
    }

    @Override
    public boolean newSession(ICustomTabsCallback callback) {
        return true;
    }

    @Override
    public boolean mayLaunchUrl(ICustomTabsCallback callback, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
        return true;
    }

    @Override
    public Bundle extraCommand(String commandName, Bundle args) {
        return null;
    }

    @Override
    public boolean updateVisuals(ICustomTabsCallback callback, Bundle bundle) {
        return true;
    }

    @Override
    public boolean requestPostMessageChannel(ICustomTabsCallback callback, Uri postMessageOrigin) {
        return false;
    }

    @Override
    public int postMessage(ICustomTabsCallback callback, String message, Bundle extras) {
        return -1;
    }

    @Override
    public boolean validateRelationship(ICustomTabsCallback callback, int relation, Uri origin, Bundle extras) {
        return false;
    }
}
