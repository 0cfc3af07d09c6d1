/*
 * Routes the hardware back button through a chain of handlers: the dapp browser plugin first, then
 * an optional page-defined JavaScript hook, then WebView history, and finally moving the task to
 * the background instead of finishing the activity.
 */
package com.tordezo.wallet;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * Wraps the hook call so a missing hook or a thrown error yields false, letting the native
     * fallbacks run.
     */
    private static final String ANDROID_BACK_SCRIPT =
        "(function(){"
            + "try{"
            + "return !!(window.__tordeZoAndroidBack && window.__tordeZoAndroidBack());"
            + "}catch(error){"
            + "return false;"
            + "}"
            + "})();";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the bridge built there includes the plugin.
        registerPlugin(DappBrowserPlugin.class);
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleHardwareBack();
            }
        });
    }

    private void handleHardwareBack() {
        if (DappBrowserPlugin.handleNativeBackPressed()) {
            return;
        }

        WebView webView = getBridge() == null ? null : getBridge().getWebView();
        if (webView == null) {
            moveTaskToBack(true);
            return;
        }

        webView.evaluateJavascript(ANDROID_BACK_SCRIPT, (String result) -> {
            // The callback receives the result JSON-encoded; any of these truthy forms means the
            // page consumed the back press.
            if (isTruthyJavascriptResult(result)) return;

            if (webView.canGoBack()) {
                webView.goBack();
                return;
            }

            moveTaskToBack(true);
        });
    }

    private boolean isTruthyJavascriptResult(String result) {
        return "true".equals(result)
            || "\"true\"".equals(result)
            || "1".equals(result)
            || "\"1\"".equals(result);
    }
}
