package com.tordarix.rankkeepers;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import androidx.activity.OnBackPressedCallback;

import java.util.concurrent.atomic.AtomicReference;

import com.getcapacitor.BridgeActivity;

// Customizes the Capacitor shell.
//
// 1) Deep links: bracketkeepers:// links that start or reach this activity are
//    kept; the web app can read one (takeLaunchUrl) and react to ones that
//    arrive while the app is already open (svsdeeplink).
//
// 2) System back: back is delegated to the web app, which knows what it is
//    showing.
public class MainActivity extends BridgeActivity {

    private static final String SCHEME = "bracketkeepers";
    /**
     * Atomic because takeLaunchUrl runs on the WebView's JavaScript bridge thread, while capture
     * runs on the main thread.
     */
    private final AtomicReference<String> pendingUrl = new AtomicReference<>("");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        capture(getIntent());

        // The bridge (and its WebView) only exist once super.onCreate has run,
        // so the interface is registered here.
        getBridge().getWebView().addJavascriptInterface(new Object() {
            @JavascriptInterface
            public String takeLaunchUrl() {
                return pendingUrl.getAndSet(""); // consume — a launch link is handled exactly once
            }
        }, "SvsDeepLink");

        // Claim system back ourselves.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                getBridge().getWebView().evaluateJavascript(
                    "(function(){try{return window.__bkBack?window.__bkBack():'exit'}catch(e){return 'exit'}})()",
                    (String r) -> {
                        // If the web app reports "handled" it took the back press;
                        // otherwise the task is sent to the background.
                        if (r != null && r.contains("handled")) return;
                        // The callback gets a JSON-encoded value, so a returned handled arrives as
                        // "\"handled\"", which is why contains is used rather than equals. Any
                        // other result, including null, moves the task back instead of finishing
                        // the activity.
                        moveTaskToBack(true);
                    });
            }
        });
    }

    // App already running / brought to front: the new Intent is NOT delivered to
    // onCreate, so a link tapped while the app is open arrives here.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // No event unless a link was stored, so other intents do not wake the web app.
        if (capture(intent)) {
            // Nudge a running web app to re-check, posted to the WebView's thread.
            getBridge().getWebView().post(() ->
                getBridge().getWebView().evaluateJavascript(
                    "window.dispatchEvent(new Event('svsdeeplink'))", null));
        }
    }

    // Remember a bracketkeepers:// link. Returns true if there was one.
    private boolean capture(Intent intent) {
        if (intent == null || intent.getData() == null) return false;
        // Exact, case-sensitive scheme match; other links leave pendingUrl untouched.
        if (!SCHEME.equals(intent.getData().getScheme())) return false;
        // A newer link replaces one not yet taken, so only the latest survives.
        pendingUrl.set(intent.getData().toString());
        return true;
    }
}
