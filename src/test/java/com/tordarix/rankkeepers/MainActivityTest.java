/*
 * Robolectric tests drive MainActivity through intents and its back dispatcher, then inspect its
 * WebView through a shadow. Every test calls launch first, which stores the controller and WebView
 * shadow that deliver and takeLaunchUrl rely on. The pending link is read through the SvsDeepLink
 * JavaScript interface, and each read empties it, as the second read in launchLinkIsHandedOverOnce
 * shows.
 */
package com.tordarix.rankkeepers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private ShadowWebView web;

    private void launch(Intent intent) {
        PackageInfo device = new PackageInfo();
        device.versionName = "120.0";
        // Registered before setup() so the fake WebView package is already in place when the
        // activity builds its WebView.
        ShadowWebView.setCurrentWebViewPackage(device);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        web = shadowOf(controller.get().getBridge().getWebView());
    }

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    private void deliver(String link) {
        controller.newIntent(view(link));
        // Idling the main looper runs work posted while handling the new intent before the test
        // asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String takeLaunchUrl() throws Exception {
        Object deepLink = web.getJavascriptInterface("SvsDeepLink");
        // Called reflectively by method name on whatever object is registered under SvsDeepLink,
        // the same way the page calls it.
        return (String) deepLink.getClass().getMethod("takeLaunchUrl").invoke(deepLink);
    }

    @Test
    public void startsFromTheLauncher() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.tordarix.rankkeepers");
        assertNotNull(launcher);
        launch(launcher);
        // A plain launcher start leaves an empty string, not null.
        assertEquals("", takeLaunchUrl());
    }

    @Test
    public void launchLinkIsHandedOverOnce() throws Exception {
        launch(view("bracketkeepers://b/1"));
        assertEquals("bracketkeepers://b/1", takeLaunchUrl());
        assertEquals("", takeLaunchUrl());
    }

    @Test
    public void linkWhileOpenIsStoredAndWakesTheWebApp() throws Exception {
        launch(new Intent());
        controller.newIntent(new Intent());
        deliver("https://b/1");
        // An https link is ignored: no script runs and nothing is stored, while a bracketkeepers
        // link triggers the event below.
        assertNull(web.getLastEvaluatedJavascript());
        assertEquals("", takeLaunchUrl());
        deliver("bracketkeepers://b/1");
        assertEquals("window.dispatchEvent(new Event('svsdeeplink'))", web.getLastEvaluatedJavascript());
        // A newer link replaces the stored one, so only b/2 is returned.
        deliver("bracketkeepers://b/2");
        assertEquals("bracketkeepers://b/2", takeLaunchUrl());
    }

    @Test
    public void backAsksTheWebAppElseMovesTheTaskToBack() {
        launch(new Intent());
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript().contains("window.__bkBack"));
        // Evaluated results arrive JSON-encoded, hence the quotes; handled keeps the task in
        // front, while exit moves it to the back.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"handled\"");
        assertFalse(shadowOf(controller.get()).isTaskMovedToBack());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"exit\"");
        assertTrue(shadowOf(controller.get()).isTaskMovedToBack());
    }
}
