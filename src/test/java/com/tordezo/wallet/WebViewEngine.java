package com.tordezo.wallet;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part for the tests and the start: Robolectric has no WebView provider, so these shadows
 * (registered in robolectric.properties) stand in for the engine. It names an installed WebView
 * package, gives a service-worker controller, keeps each page it loads in its history as finished,
 * and supports and records document-start scripts and message listeners. Capacitor's Bridge needs
 * the first two.
 */
@Implements(WebView.class)
public class WebViewEngine extends ShadowWebView {
  private final Map<String, List<String>> documentStartScripts = new HashMap<>();
  private final Map<String, WebViewCompat.WebMessageListener> webMessageListeners = new HashMap<>();

  /** The scripts registered to run at document start on pages that the origin rule matches. */
  static List<String> documentStartScripts(WebView webView, String originRule) {
    WebViewEngine engine = Shadow.extract(webView);
    return engine.documentStartScripts.getOrDefault(originRule, List.of());
  }

  /** The listener behind the JavaScript object of that name, which the page posts its messages to. */
  static WebViewCompat.WebMessageListener webMessageListener(WebView webView, String jsObjectName) {
    WebViewEngine engine = Shadow.extract(webView);
    return engine.webMessageListeners.get(jsObjectName);
  }

  @Implementation
  protected static PackageInfo getCurrentWebViewPackage() {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.google.android.webview";
    info.versionName = "130.0.6723.58";
    return info;
  }

  @Implementation
  protected int getProgress() {
    return 100;
  }

  @Implementation
  protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
    super.loadUrl(url, additionalHttpHeaders);
    pushEntryToHistory(url);
  }

  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  @Implements(WebViewFeature.class)
  public static class Features {
    @Implementation
    public static boolean isFeatureSupported(String feature) {
      return WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature)
        || WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
  }

  @Implements(WebViewCompat.class)
  public static class Compat {
    @Implementation
    public static ScriptHandler addDocumentStartJavaScript(WebView webView, String script, Set<String> originRules) {
      WebViewEngine engine = Shadow.extract(webView);
      for (String rule : originRules) {
        engine.documentStartScripts.computeIfAbsent(rule, key -> new ArrayList<>()).add(script);
      }
      return () -> {};
    }

    @Implementation
    public static void addWebMessageListener(WebView webView, String jsObjectName, Set<String> allowedOriginRules,
                                             WebViewCompat.WebMessageListener listener) {
      WebViewEngine engine = Shadow.extract(webView);
      engine.webMessageListeners.put(jsObjectName, listener);
    }
  }
}
