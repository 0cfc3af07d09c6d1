/*
 * Runs a wallet bridge inside the app's WebView: third-party pages get an injected provider script
 * whose requests arrive as web messages, are forwarded with the page's origin to the app's
 * backend, and are answered by calling a resolver function back in the page. Requests the backend
 * marks pending show a native approval card while a pool thread polls the backend until the
 * request is approved, rejected or timed out; a 401 opens the app's login page in a full-screen
 * WebView dialog and waits for a session cookie. Popups, intent: URLs and wc: pairing links are
 * caught and routed into the main WebView or into pairing. A separate path asks the backend for a
 * newer build, downloads it only from one HTTPS host with a matching SHA-256 and hands it to the
 * package installer. Blocking work runs on a cached thread pool, and background code posts its
 * view changes to a main-thread handler.
 */
package com.tordezo.wallet;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "DappBrowserBridge")
public class DappBrowserPlugin extends Plugin {
  /**
   * Sent as the source field of each RPC forwarded to the backend.
   */
  private static final String SOURCE = "mobile";
  /**
   * One base for all backend calls, cookie-store lookups and the login page, and the only origin
   * treated as the wallet's own; isWalletOrigin compares against it without case.
   */
  private static final String APP_ORIGIN = "https://exampleapp.example";
  private static final String UPDATE_PATH = "/api/mobile/android-version";
  private static final String APK_MIME = "application/vnd.android.package-archive";
  /**
   * Upper bound on any approval poll, whatever expiry the backend reports, and the wait used for a
   * pending request after pairing.
   */
  private static final long DEFAULT_TIMEOUT_MS = 90_000L;
  /**
   * Pause between polls of request status, session cookies and the pending list.
   */
  private static final long POLL_MS = 1200L;
  /**
   * Last plugin instance to run load(); read by the static back-press hook, and null until then.
   */
  private static DappBrowserPlugin activePlugin;

  /**
   * Cached pool: each blocking poll, login wait or download holds its own thread, so long waits do
   * not queue behind one another.
   */
  private final ExecutorService executor = Executors.newCachedThreadPool();
  /**
   * Posts UI work and WebView calls from pool threads onto the main looper.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Origins that already received the provider document-start script; add() returning false is the
   * duplicate check, so each origin is registered at most once.
   */
  private final Set<String> registeredOrigins = Collections.synchronizedSet(new HashSet<>());
  /**
   * Same once-only record for the marker script, kept apart because the wallet origin never takes
   * the provider.
   */
  private final Set<String> registeredWalletMarkerOrigins = Collections.synchronizedSet(new HashSet<>());
  /**
   * Stays empty when the asset cannot be read, which turns off both provider injection paths.
   */
  private String providerScript = "";
  /**
   * Id of the request the native card currently shows, or empty while it shows a plain message;
   * Approve, Deny and Close act on it.
   */
  private String activeRequestId = "";
  /**
   * Shared by the main WebView, the popup WebViews and the approval WebView through
   * configureWebView.
   */
  private DappWebChromeClient chromeClient;
  /**
   * Full-screen dialog hosting the login page; built on first use and reused.
   */
  private Dialog approvalDialog;
  private WebView approvalWebView;
  /**
   * Approval card reused for both reviews and plain messages; the views below are refilled each
   * time it is shown.
   */
  private Dialog requestDialog;
  private TextView requestTitle;
  private TextView requestOrigin;
  private TextView requestMethod;
  private TextView requestDetails;
  private TextView requestStatus;
  private Button requestApprove;
  private Button requestDeny;
  private Button requestClose;
  /**
   * Update card, built on first use and reused across checks.
   */
  private Dialog updateDialog;
  private TextView updateTitle;
  private TextView updateDetails;
  private TextView updateStatus;
  private Button updateDownload;

  /**
   * Sets two data attributes on the root element of the app's own pages; third-party pages get the
   * provider instead.
   */
  private static final String WALLET_HOST_MARKER_SCRIPT =
    "document.documentElement.dataset.tordeZoWallet='mobile';"
      + "document.documentElement.dataset.tordeZoSurface='android-app';";

  /**
   * Runs when the bridge builds the plugin: reads the provider asset, wires the chrome client,
   * message listener and page listener, pre-registers document-start scripts, then schedules a
   * silent update check.
   */
  @Override
  public void load() {
    activePlugin = this;
    // Read before any registration below, since registerDocumentStart and injectProvider skip all
    // work while it is empty.
    providerScript = readAssetText("public/mobile-native-provider.js");
    WebView webView = getBridge().getWebView();
    // Made once, here: a chrome client registers for activity results, which Android allows only
    // before the activity starts. The bridge calls load() while it is being built, then sets its own
    // chrome client and listener list; posting lets the plugin's take their place once it is up.
    chromeClient = new DappWebChromeClient(getBridge());
    main.post(() -> configureWebView(webView));
    // A message listener, unlike a JavaScript interface, tells the top page from the frames inside it.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      // Any origin may post on this channel; the origin that reaches the backend is taken from the
      // WebView's URL in request(), not from the message.
      WebViewCompat.addWebMessageListener(
        webView,
        "TordeZoNativeWallet",
        Collections.singleton("*"),
        new NativeWalletBridge()
      );
    }
    // Each page start registers document-start scripts for its origin, covering hosts first
    // reached by navigation; each page load also runs the scripts directly, which on devices
    // lacking document-start support is the only injection.
    main.post(() -> getBridge().addWebViewListener(new WebViewListener() {
      @Override
      public void onPageLoaded(WebView view) {
        markWalletHost(view, view.getUrl());
        injectProvider(view, view.getUrl());
      }

      @Override
      public void onPageStarted(WebView view) {
        registerWalletHostMarker(view, view.getUrl());
        registerDocumentStart(view, view.getUrl());
      }
    }));
    registerWalletHostMarker(webView, APP_ORIGIN);
    registerDocumentStart(webView, "https://nad.fun");
    registerDocumentStart(webView, "https://www.nad.fun");
    registerDocumentStart(webView, "https://app.nad.fun");
    registerDocumentStart(webView, "https://testnet.nad.fun");
    registerDocumentStart(webView, "https://*.nad.fun");
    registerDocumentStart(webView, "https://www.kuru.io");
    registerDocumentStart(webView, "https://*.kuru.io");
    registerDocumentStart(webView, "https://dexscreener.com");
    registerDocumentStart(webView, "https://*.dexscreener.com");
    registerDocumentStart(webView, "https://monadscan.com");
    registerDocumentStart(webView, "https://*.monadscan.com");
    // First update check runs silently: no card when the app is current, only a log line on
    // failure.
    main.postDelayed(() -> checkForAppUpdate(false), 1800L);
  }

  /**
   * Static hook for back handling; true means a native surface consumed the press, false means no
   * plugin has loaded or nothing native is showing.
   */
  public static boolean handleNativeBackPressed() {
    DappBrowserPlugin plugin = activePlugin;
    return plugin != null && plugin.dismissTopNativeSurface();
  }

  /**
   * Priority goes request card, then update card, then the login WebView, which steps back through
   * its history before the dialog is dismissed.
   */
  private boolean dismissTopNativeSurface() {
    if (requestDialog != null && requestDialog.isShowing()) {
      requestDialog.dismiss();
      return true;
    }
    if (updateDialog != null && updateDialog.isShowing()) {
      updateDialog.dismiss();
      return true;
    }
    if (approvalDialog != null && approvalDialog.isShowing()) {
      if (approvalWebView != null && approvalWebView.canGoBack()) {
        approvalWebView.goBack();
      } else {
        approvalDialog.dismiss();
      }
      return true;
    }
    return false;
  }

  /**
   * Returning true stops the main WebView from loading the URL; null leaves the decision to the
   * bridge's own handling.
   */
  @Override
  public Boolean shouldOverrideLoad(Uri uri) {
    String raw = uri == null ? "" : uri.toString();
    if (routeWalletOrIntentUrl(getBridge().getWebView(), raw)) {
      return true;
    }

    // String.valueOf turns a missing scheme into "null", which matches none of the cases below.
    String scheme = uri == null ? "" : String.valueOf(uri.getScheme()).toLowerCase();
    if ("http".equals(scheme) || "https".equals(scheme)) {
      // Scripts are registered before the load goes ahead, so they apply from the first document
      // of the new origin.
      registerWalletHostMarker(getBridge().getWebView(), raw);
      registerDocumentStart(getBridge().getWebView(), raw);
      return false;
    }
    if ("intent".equals(scheme)) {
      return true;
    }

    return null;
  }

  /**
   * Links opened into the app: pairing and intent links are routed first; otherwise only links on
   * the app's own host are loaded, on the main thread, and others are ignored.
   */
  @Override
  protected void handleOnNewIntent(Intent intent) {
    Uri data = intent == null ? null : intent.getData();
    if (routeWalletOrIntentUrl(getBridge().getWebView(), data == null ? "" : data.toString())) {
      return;
    }
    if (data != null && "exampleapp.example".equalsIgnoreCase(data.getHost())) {
      main.post(() -> getBridge().getWebView().loadUrl(data.toString()));
    }
  }

  /**
   * Shared setup for the main WebView, popups and the approval WebView; multiple-window support is
   * what makes the WebView call onCreateWindow for window.open and target=_blank links.
   */
  private void configureWebView(WebView webView) {
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    settings.setSupportMultipleWindows(true);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    webView.setWebChromeClient(chromeClient);
  }

  /**
   * Replaces the bridge's chrome client so new windows never appear as separate views: each
   * becomes an unattached WebView that forwards its navigation to the opener.
   */
  private class DappWebChromeClient extends BridgeWebChromeClient {
    DappWebChromeClient(Bridge bridge) {
      super(bridge);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
      // The popup is never added to a layout; it exists only so the page's window.open gets a
      // window whose navigation can be intercepted.
      WebView popup = new WebView(view.getContext());
      configureWebView(popup);
      popup.setWebViewClient(new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView popupView, WebResourceRequest request) {
          String target = request == null || request.getUrl() == null ? "" : request.getUrl().toString();
          routePopupNavigation(view, target);
          return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView popupView, String url) {
          routePopupNavigation(view, url);
          return true;
        }

        // Catches loads that start without passing through the override callbacks, and stops the
        // popup from loading them itself.
        @Override
        public void onPageStarted(WebView popupView, String url, Bitmap favicon) {
          routePopupNavigation(view, url);
          popupView.stopLoading();
        }
      });
      // Handing the new WebView back through the transport and sending the message completes
      // window creation; returning true tells the WebView a window was made.
      WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
      transport.setWebView(popup);
      resultMsg.sendToTarget();
      return true;
    }

    /**
     * Routes to pairing or intent handling first; plain http(s) loads in the opener's WebView, and
     * any other scheme is dropped. about:blank is skipped because a new window may start there
     * before its real target.
     */
    private void routePopupNavigation(WebView view, String url) {
      if (url == null || url.trim().isEmpty() || "about:blank".equals(url)) {
        return;
      }
      if (routeWalletOrIntentUrl(view, url)) {
        return;
      }
      if (isHttpUrl(url)) {
        loadInsideMainWebView(view, url);
      }
    }
  }

  /**
   * Only the wallet origin takes the marker, and only once; URLs that give no origin produce an
   * empty string and are skipped.
   */
  private void registerWalletHostMarker(WebView webView, String url) {
    String origin = originFor(url);
    if (origin.isEmpty() || !isWalletOrigin(origin) || !registeredWalletMarkerOrigins.add(origin)) {
      return;
    }
    try {
      if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
        WebViewCompat.addDocumentStartJavaScript(
          webView,
          WALLET_HOST_MARKER_SCRIPT,
          Collections.singleton(origin)
        );
      }
    } catch (Exception error) {
      Logger.warn("Document-start wallet marker unavailable for " + origin + ": " + error.getMessage());
    }
  }

  /**
   * Page-load counterpart of the marker registration, for the wallet origin only; posted because
   * WebView calls belong on the main thread.
   */
  private void markWalletHost(WebView webView, String url) {
    if (!isWalletOrigin(originFor(url))) {
      return;
    }
    main.post(() -> webView.evaluateJavascript(WALLET_HOST_MARKER_SCRIPT, null));
  }

  /**
   * Registers the provider for one third-party origin. The origin is recorded before the feature
   * check, so it is tried at most once even when document-start scripts are unsupported or the
   * call throws.
   */
  private void registerDocumentStart(WebView webView, String url) {
    if (providerScript.isEmpty() || url == null) {
      return;
    }
    String origin = originFor(url);
    if (origin.isEmpty() || isWalletOrigin(origin) || !registeredOrigins.add(origin)) {
      return;
    }

    try {
      if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
        WebViewCompat.addDocumentStartJavaScript(webView, providerScript, Collections.singleton(origin));
      }
    } catch (Exception error) {
      Logger.warn("Document-start provider injection unavailable for " + origin + ": " + error.getMessage());
    }
  }

  /**
   * Runs the provider on any page whose origin is not the wallet's, including pages whose URL
   * gives no origin, since isWalletOrigin("") is false.
   */
  private void injectProvider(WebView webView, String url) {
    if (providerScript.isEmpty() || isWalletOrigin(originFor(url))) {
      return;
    }
    main.post(() -> webView.evaluateJavascript(providerScript, null));
  }

  private String originFor(String raw) {
    try {
      Uri uri = Uri.parse(raw);
      String scheme = uri.getScheme();
      String host = uri.getHost();
      if (scheme == null || host == null) return "";
      if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return "";
      int port = uri.getPort();
      return scheme.toLowerCase() + "://" + host.toLowerCase() + (port > 0 ? ":" + port : "");
    } catch (Exception error) {
      return "";
    }
  }

  /**
   * Exact, case-blind match: a subdomain of the app or another port is not the wallet origin.
   */
  private boolean isWalletOrigin(String origin) {
    return APP_ORIGIN.equalsIgnoreCase(origin);
  }

  /**
   * Re-adds a newline after each line, so a line comment in the script cannot swallow the code
   * that follows it; returns empty on any failure.
   */
  private String readAssetText(String assetPath) {
    try (InputStream input = getContext().getAssets().open(assetPath);
         BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
      StringBuilder out = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        out.append(line).append('\n');
      }
      return out.toString();
    } catch (Exception error) {
      Logger.error("Unable to read " + assetPath, error);
      return "";
    }
  }

  /**
   * Receives the JSON strings the provider posts on the TordeZoNativeWallet channel.
   */
  private class NativeWalletBridge implements WebViewCompat.WebMessageListener {
    @Override
    public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
                              JavaScriptReplyProxy replyProxy) {
      // Only the top page is served: a request from a frame would be shown under the page's origin.
      if (isMainFrame) {
        request(message.getData());
      }
    }

    public void request(String payload) {
      // Messages arrive on the main thread, where getUrl() must be read. So the URL is captured
      // first, and only then is the network work handed to the executor.
      String pageUrl = getBridge().getWebView().getUrl();
      executor.execute(() -> handleDappRpc(withPageOrigin(payload, pageUrl)));
    }
  }

  /**
   * Overwrites any origin and url the page put in its payload with values taken from the WebView's
   * current URL. Invalid JSON is passed on unchanged and fails to parse again in handleDappRpc,
   * which answers with an error and an empty id.
   */
  private String withPageOrigin(String payload, String pageUrl) {
    try {
      JSONObject request = new JSONObject(payload);
      String url = pageUrl == null ? "" : pageUrl;
      request.put("origin", originFor(url));
      request.put("url", url);
      return request.toString();
    } catch (Exception error) {
      return payload;
    }
  }

  /**
   * Runs on a pool thread and ends in exactly one dispatchResult: a result, a quiet empty answer,
   * or an error.
   */
  private void handleDappRpc(String payload) {
    String requestId = "";
    try {
      JSONObject request = new JSONObject(payload);
      requestId = request.optString("id");
      String method = request.optString("method");
      // Without an id the reply could not be matched in the page; such payloads get a 400 error
      // carrying whatever id was read.
      if (requestId.isEmpty() || method.isEmpty()) {
        throw new ApiException(400, "Invalid dapp request.");
      }

      JSONObject data;
      try {
        data = postDappRpc(request);
      } catch (ApiException error) {
        // Account queries made while logged out get an empty answer (an empty array, or null for
        // eth_coinbase) instead of a login prompt.
        if (error.statusCode == 401 && isQuietAccountMethod(method)) {
          dispatchResult(requestId, quietAccountResult(method), null);
          return;
        }
        // Only a 401 leads to the login flow; other failures go straight to the page.
        if (error.statusCode != 401) {
          throw error;
        }
        // A session cookie that the server refused is dropped, so the wait lasts until login sets one.
        CookieManager.getInstance()
          .setCookie(APP_ORIGIN, "tordezo_session=; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
        // Login opens in the full-screen dialog; this thread then blocks up to 180 s for a session
        // cookie and retries once. A second failure, or no cookie in time, reaches the catch
        // below, the latter with code 401.
        openApproval(APP_ORIGIN + "/?tab=dapps&auth=login");
        waitForWalletSession(180_000L);
        data = postDappRpc(request);
      }

      // A done response carries the result directly; a pending one blocks here until the user
      // decides in the native card or the deadline passes.
      JSONObject resolved = resolveDappResponse(data);
      dispatchResult(requestId, resolved.opt("result"), null);
    } catch (Exception error) {
      dispatchResult(requestId, null, error);
    }
  }

  /**
   * Read-only account queries that get the quiet answer on a 401 in handleDappRpc.
   */
  private boolean isQuietAccountMethod(String method) {
    return "eth_accounts".equals(method)
      || "eth_coinbase".equals(method)
      || "wallet_getPermissions".equals(method);
  }

  private Object quietAccountResult(String method) {
    return "eth_coinbase".equals(method) ? JSONObject.NULL : new JSONArray();
  }

  /**
   * Forwards only method, params (an empty array when absent), origin, url and source; the page's
   * id stays on the device and is used only to route the reply.
   */
  private JSONObject postDappRpc(JSONObject request) throws Exception {
    JSONObject payload = new JSONObject();
    payload.put("method", request.optString("method"));
    payload.put("params", request.has("params") ? request.get("params") : new JSONArray());
    payload.put("origin", request.optString("origin"));
    payload.put("url", request.optString("url"));
    payload.put("source", SOURCE);
    return apiJson("POST", "/api/dapp/rpc", payload);
  }

  /**
   * Anything but done, or pending with a requestId, is a 500 error. For pending, the native card
   * is loaded in the background while this thread polls.
   */
  private JSONObject resolveDappResponse(JSONObject response) throws Exception {
    String status = response.optString("status");
    if ("done".equals(status)) {
      return response;
    }
    if (!"pending".equals(status) || response.optString("requestId").isEmpty()) {
      throw new ApiException(500, "Unexpected dapp response.");
    }

    String requestId = response.optString("requestId");
    openRequestApproval(requestId);
    return pollDappRequest(requestId, response.optLong("expiresAt"));
  }

  /**
   * Polls until approved, rejected, expired or the deadline: the earlier of the backend's
   * expiresAt (epoch ms, compared with the system clock) and now plus 90 s, with 0 or a missing
   * value meaning the 90 s cap. Example: expiresAt 30 s ahead ends at 30 s; 5 minutes ahead is cut
   * to 90 s; one already past skips the loop and times out at once.
   */
  private JSONObject pollDappRequest(String requestId, long expiresAt) throws Exception {
    long ttlEnd = System.currentTimeMillis() + DEFAULT_TIMEOUT_MS;
    long end = Math.min(expiresAt <= 0 ? ttlEnd : expiresAt, ttlEnd);
    while (System.currentTimeMillis() < end) {
      // Sleeping before each request keeps polls POLL_MS apart, including after failed ones.
      Thread.sleep(POLL_MS);
      JSONObject data;
      try {
        data = apiJson("GET", "/api/dapp/requests/" + Uri.encode(requestId), null);
      } catch (Exception error) {
        // The dialog stays open, so a failed poll is tried again until the deadline.
        continue;
      }
      JSONObject requestState = data.optJSONObject("request");
      if (requestState == null) continue;
      String status = requestState.optString("status");
      if ("approved".equals(status)) {
        // The card is closed only if it still shows this id; the result is wrapped in the same
        // shape as a done response for handleDappRpc.
        closeRequestApproval(requestId);
        JSONObject done = new JSONObject();
        done.put("status", "done");
        done.put("result", requestState.opt("result"));
        return done;
      }
      if ("rejected".equals(status) || "expired".equals(status)) {
        closeRequestApproval(requestId);
        // Rejection and expiry share code 4001 with the timeout below, using the backend's error
        // text when it has one.
        throw new ApiException(4001, requestState.optString("error", "Request " + status + "."));
      }
    }
    closeRequestApproval(requestId);
    throw new ApiException(4001, "Request approval timed out.");
  }

  /**
   * Pairs a wc: URI on a pool thread: logs in first when no session cookie exists, posts the URI,
   * then waits for a pending request whose source is "walletconnect". Any failure, including the
   * login wait timing out, reopens the login page.
   */
  private void pairWalletConnect(String uri) {
    executor.execute(() -> {
      try {
        if (!hasWalletSession()) {
          openApproval(APP_ORIGIN + "/?tab=dapps&auth=login");
          waitForWalletSession(180_000L);
        }
        JSONObject payload = new JSONObject();
        payload.put("uri", uri);
        apiJson("POST", "/api/dapp/walletconnect/pair", payload);
        openPendingRequestApproval("walletconnect", DEFAULT_TIMEOUT_MS);
      } catch (Exception error) {
        openApproval(APP_ORIGIN + "/?tab=dapps&auth=login");
      }
    });
  }

  /**
   * Substring test on the cookie header for the app origin; it reads presence only, and the
   * backend decides whether the session is valid.
   */
  private boolean hasWalletSession() {
    String cookies = CookieManager.getInstance().getCookie(APP_ORIGIN);
    return cookies != null && cookies.contains("tordezo_session=");
  }

  /**
   * Blocks the calling thread; checks before sleeping so an existing session returns at once, and
   * ends with a 401 after timeoutMs.
   */
  private void waitForWalletSession(long timeoutMs) throws Exception {
    long end = System.currentTimeMillis() + timeoutMs;
    while (System.currentTimeMillis() < end) {
      if (hasWalletSession()) return;
      Thread.sleep(POLL_MS);
    }
    throw new ApiException(401, "Log in to EXAMPLEAPP first.");
  }

  /**
   * Blocking JSON call to the app's backend. The WebView cookie store is copied into a cookie
   * header by hand, since this connection does not share it. Success needs a status below 400 and
   * ok:true in the body. Example: status 200 with {"ok":false,"error":"x"} throws
   * ApiException(200, "x"); an empty body becomes {} and throws with the default text; a non-JSON
   * body throws a JSON exception instead.
   */
  private JSONObject apiJson(String method, String path, JSONObject body) throws Exception {
    URL url = new URL(APP_ORIGIN + path);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setRequestMethod(method);
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(30_000);
    connection.setRequestProperty("accept", "application/json");
    connection.setRequestProperty("content-type", "application/json");

    String cookies = CookieManager.getInstance().getCookie(APP_ORIGIN);
    if (cookies != null && !cookies.isEmpty()) {
      connection.setRequestProperty("cookie", cookies);
    }

    if (body != null) {
      connection.setDoOutput(true);
      byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
      try (OutputStream output = connection.getOutputStream()) {
        output.write(bytes);
      }
    }

    int status = connection.getResponseCode();
    // Error statuses put their body on the error stream, which can be null; readStream turns null
    // into an empty string.
    String text = readStream(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
    JSONObject data = text.isEmpty() ? new JSONObject() : new JSONObject(text);
    if (status >= 400 || !data.optBoolean("ok", false)) {
      throw new ApiException(status, data.optString("error", "EXAMPLEAPP API error."));
    }
    return data;
  }

  /**
   * Joins lines without separators, which leaves JSON intact but would merge lines of other text.
   */
  private String readStream(InputStream input) throws Exception {
    if (input == null) return "";
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
      StringBuilder out = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        out.append(line);
      }
      return out.toString();
    }
  }

  /**
   * Pool-thread check; showNoUpdate decides whether the current-version and failure cases show a
   * card or stay quiet.
   */
  private void checkForAppUpdate(boolean showNoUpdate) {
    executor.execute(() -> {
      try {
        JSONObject update = apiJson("GET", UPDATE_PATH, null);
        int remoteCode = update.optInt("versionCode", 0);
        // available defaults to true when absent, but the remote code must still exceed the
        // installed one. Example: remote 42 over installed 41 offers the update; a missing
        // versionCode reads as 0.
        boolean available = update.optBoolean("available", true) && remoteCode > currentVersionCode();
        if (available) {
          showUpdateDialog(update);
        } else if (showNoUpdate) {
          showRequestMessage(
            "App is current",
            "EXAMPLEAPP",
            "You are already on the newest Android build.",
            false
          );
        }
      } catch (Exception error) {
        if (showNoUpdate) {
          showRequestMessage(
            "Update check failed",
            "EXAMPLEAPP",
            error.getMessage(),
            false
          );
        } else {
          Logger.warn("Android update check failed: " + error.getMessage());
        }
      }
    });
  }

  /**
   * Refreshes the reused card with this update's data; the Download listener is rebound each time,
   * so a tap acts on the latest check.
   */
  private void showUpdateDialog(JSONObject update) {
    main.post(() -> {
      if (updateDialog == null) {
        ensureUpdateDialog();
      }

      String version = update.optString("version", "latest");
      // humanBytes returns empty for 0 or a missing size, which drops the parenthesised hint.
      String sizeHint = humanBytes(update.optLong("bytes", 0));
      if (updateTitle != null) {
        updateTitle.setText("Update Available");
      }
      if (updateDetails != null) {
        updateDetails.setText(
          "Version " + version + " is ready"
            + (sizeHint.isEmpty() ? "." : " (" + sizeHint + ").")
            + "\nDownload it here, then Android will ask you to install it."
        );
      }
      updateStatus.setText("Current version " + currentVersionName());
      updateDownload.setText("Download");
      updateDownload.setEnabled(true);
      updateDownload.setOnClickListener(view -> startUpdateDownload(update));
      showUpdateDialogWindow();
    });
  }

  /**
   * Builds the update card once; unlike the request card it closes on an outside tap.
   */
  private void ensureUpdateDialog() {
    updateDialog = new Dialog(getActivity());
    updateDialog.setCanceledOnTouchOutside(true);

    ScrollView scroll = new ScrollView(getActivity());
    LinearLayout root = new LinearLayout(getActivity());
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(16), dp(16), dp(16), dp(16));
    root.setGravity(Gravity.CENTER);

    LinearLayout card = new LinearLayout(getActivity());
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(18), dp(16), dp(18), dp(16));
    card.setBackground(roundedBackground(Color.rgb(16, 10, 28), Color.rgb(116, 39, 255), 18, 1));

    updateTitle = label("", 20, Color.WHITE, Typeface.BOLD);
    updateDetails = label("", 14, Color.rgb(236, 238, 244), Typeface.NORMAL);
    updateStatus = label("", 12, Color.rgb(185, 196, 204), Typeface.NORMAL);

    LinearLayout actions = new LinearLayout(getActivity());
    actions.setOrientation(LinearLayout.HORIZONTAL);
    actions.setGravity(Gravity.CENTER);
    actions.setPadding(0, dp(12), 0, 0);

    Button later = dialogButton("Later", Color.rgb(42, 36, 52));
    updateDownload = dialogButton("Download", Color.rgb(116, 39, 255));
    later.setOnClickListener(view -> updateDialog.dismiss());

    card.addView(updateTitle, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    card.addView(updateDetails, topMarginParams(8));
    card.addView(updateStatus, topMarginParams(10));
    actions.addView(later, buttonParams());
    actions.addView(updateDownload, buttonParams());
    card.addView(actions, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    root.addView(card, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    scroll.addView(root);
    updateDialog.setContentView(scroll);
  }

  /**
   * The transparent window background lets the card's rounded corners show; the styling is applied
   * after each show().
   */
  private void showUpdateDialogWindow() {
    updateDialog.show();
    if (updateDialog.getWindow() != null) {
      updateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      updateDialog.getWindow().setDimAmount(0.42f);
      updateDialog.getWindow().setGravity(Gravity.CENTER);
      updateDialog.getWindow().setLayout(MATCH_PARENT, WRAP_CONTENT);
    }
  }

  /**
   * Called on the main thread from the button. The button stays disabled during the download;
   * success turns it into Install and opens the installer right away, failure into Try Again,
   * whose listener is still this method with the same update.
   */
  private void startUpdateDownload(JSONObject update) {
    updateDownload.setEnabled(false);
    updateDownload.setText("Downloading...");
    updateStatus.setText("Downloading the latest APK...");
    executor.execute(() -> {
      try {
        File apk = downloadApk(
          update.optString("apkUrl"),
          update.optString("apkFileName"),
          update.optString("sha256")
        );
        main.post(() -> {
          updateDownload.setText("Install");
          updateDownload.setEnabled(true);
          updateDownload.setOnClickListener(view -> openApkInstaller(apk));
          updateStatus.setText("Download complete. Opening Android installer...");
          openApkInstaller(apk);
        });
      } catch (Exception error) {
        main.post(() -> {
          updateDownload.setText("Try Again");
          updateDownload.setEnabled(true);
          updateStatus.setText(error.getMessage() == null ? "Download failed." : error.getMessage());
        });
      }
    });
  }

  /**
   * Accepts only an https URL on the app host whose path is the wallet file name, -v, digits and
   * dots, then .apk (for example -v1.4.2.apk), plus a 64-digit hex SHA-256. The file is hashed
   * while written, then compared with MessageDigest.isEqual; a mismatch deletes it.
   */
  private File downloadApk(String apkUrl, String apkFileName, String expectedSha) throws Exception {
    if (apkUrl == null || apkUrl.trim().isEmpty()) {
      throw new ApiException(404, "Update APK is unavailable.");
    }
    URL url = new URL(apkUrl);
    if (!"https".equalsIgnoreCase(url.getProtocol())
      || !"exampleapp.example".equalsIgnoreCase(url.getHost())
      || !url.getPath().matches("/exampleapp-wallet-v[0-9.]+\\.apk")) {
      throw new ApiException(400, "Update source is not trusted.");
    }
    // Lower-casing first lets upper-case digests pass the pattern and match bytesToHex's
    // lower-case output.
    String knownSha = expectedSha == null ? "" : expectedSha.trim().toLowerCase();
    if (!knownSha.matches("[0-9a-f]{64}")) {
      throw new ApiException(500, "Update checksum is unavailable.");
    }

    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(120_000);
    connection.setRequestProperty("accept", APK_MIME + ",application/octet-stream,*/*");

    int status = connection.getResponseCode();
    if (status < 200 || status >= 300) {
      throw new ApiException(status, "Update download failed.");
    }

    File updateDir = new File(getContext().getCacheDir(), "updates");
    if (!updateDir.exists() && !updateDir.mkdirs()) {
      throw new ApiException(500, "Update folder could not be created.");
    }
    // Written into the cache's updates folder, replacing any file of the same name since append is
    // false; the FileProvider path config must expose this folder for the installer.
    File output = new File(updateDir, safeApkFileName(apkFileName));
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = connection.getInputStream();
         FileOutputStream fileOutput = new FileOutputStream(output, false)) {
      byte[] buffer = new byte[16384];
      int read;
      while ((read = input.read(buffer)) >= 0) {
        fileOutput.write(buffer, 0, read);
        digest.update(buffer, 0, read);
      }
    }
    // A zero-length file is refused before the checksum comparison.
    if (output.length() <= 0) {
      throw new ApiException(500, "Downloaded update is empty.");
    }
    String actualSha = bytesToHex(digest.digest());
    if (!MessageDigest.isEqual(
      actualSha.getBytes(StandardCharsets.US_ASCII),
      knownSha.getBytes(StandardCharsets.US_ASCII)
    )) {
      output.delete();
      throw new ApiException(500, "Update checksum did not match.");
    }
    return output;
  }

  /**
   * Each byte is masked to 0-255 and written as two lower-case digits, e.g. -1 becomes ff and 10
   * becomes 0a.
   */
  private String bytesToHex(byte[] bytes) {
    StringBuilder out = new StringBuilder(bytes.length * 2);
    for (byte item : bytes) {
      out.append(String.format("%02x", item & 0xff));
    }
    return out.toString();
  }

  /**
   * Example: null gives the default name; "my app" becomes "my app.apk", then "my_app.apk";
   * slashes also turn into underscores, so the file stays in the updates folder.
   */
  private String safeApkFileName(String fileName) {
    String safe = fileName == null || fileName.trim().isEmpty() ? "exampleapp-update.apk" : fileName.trim();
    if (!safe.endsWith(".apk")) safe += ".apk";
    return safe.replaceAll("[^A-Za-z0-9._-]", "_");
  }

  /**
   * On Android 8+ without install permission the user is sent to this app's unknown-sources
   * setting and must tap Install again; otherwise the APK goes out as a content URI with read
   * permission granted. The authority must match a FileProvider declared as the package name plus
   * .fileprovider.
   */
  private void openApkInstaller(File apk) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && !getActivity().getPackageManager().canRequestPackageInstalls()) {
        updateStatus.setText("Allow installs for EXAMPLEAPP, then tap Install again.");
        Intent settings = new Intent(
          Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + getContext().getPackageName())
        );
        settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(settings);
        return;
      }

      Uri uri = FileProvider.getUriForFile(
        getContext(),
        getContext().getPackageName() + ".fileprovider",
        apk
      );
      Intent install = new Intent(Intent.ACTION_VIEW);
      install.setDataAndType(uri, APK_MIME);
      install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
      getActivity().startActivity(install);
    } catch (ActivityNotFoundException error) {
      updateStatus.setText("No Android package installer was found on this device.");
    } catch (Exception error) {
      updateStatus.setText(error.getMessage() == null ? "Installer could not be opened." : error.getMessage());
    }
  }

  /**
   * Whole units, rounded down: 3,500,000 bytes gives 3 MB; 500,000 gives 488 KB; 500 gives 0 KB,
   * lifted to 1 KB.
   */
  private String humanBytes(long bytes) {
    if (bytes <= 0) return "";
    long mb = bytes / (1024 * 1024);
    if (mb > 0) return Math.max(1, mb) + " MB";
    long kb = bytes / 1024;
    return Math.max(1, kb) + " KB";
  }

  /**
   * Returns 0 when the package info cannot be read; on Android 9+ the long code is narrowed to
   * int.
   */
  private int currentVersionCode() {
    try {
      PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        return (int) info.getLongVersionCode();
      }
      return info.versionCode;
    } catch (Exception error) {
      return 0;
    }
  }

  private String currentVersionName() {
    try {
      PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
      return info.versionName == null || info.versionName.isEmpty() ? "unknown" : info.versionName;
    } catch (Exception error) {
      return "unknown";
    }
  }

  /**
   * Loads the request in the background and shows it; runs alongside the caller's poll, which does
   * not wait for the card.
   */
  private void openRequestApproval(String requestId) {
    if (requestId == null || requestId.trim().isEmpty()) return;
    executor.execute(() -> {
      try {
        JSONObject request = fetchDappRequest(requestId);
        if (request != null) {
          showRequestApproval(request);
        }
      } catch (Exception error) {
        showRequestMessage(
          "Approval unavailable",
          "The request could not be loaded.",
          error.getMessage(),
          false
        );
      }
    });
  }

  /**
   * Same endpoint the poll uses; returns null when the response has no request object, which
   * openRequestApproval treats as nothing to show.
   */
  private JSONObject fetchDappRequest(String requestId) throws Exception {
    JSONObject data = apiJson("GET", "/api/dapp/requests/" + Uri.encode(requestId), null);
    return data.optJSONObject("request");
  }

  /**
   * Shows a waiting message at once, then polls the pending list. The first pending entry whose
   * source matches wins; failing that, the first pending entry of any source in the same response
   * is shown. Example: [a from x, b from walletconnect] shows b; [a from x] alone shows a. An
   * interrupt ends the loop without a message.
   */
  private void openPendingRequestApproval(String source, long timeoutMs) {
    showRequestMessage(
      "Connecting dapp",
      "Waiting for the dapp approval request.",
      "Keep the current site open.",
      false
    );
    executor.execute(() -> {
      long end = System.currentTimeMillis() + timeoutMs;
      while (System.currentTimeMillis() < end) {
        try {
          JSONObject data = apiJson("GET", "/api/dapp/summary", null);
          JSONArray pending = data.optJSONArray("pendingRequests");
          JSONObject fallback = null;
          if (pending != null) {
            for (int index = 0; index < pending.length(); index += 1) {
              JSONObject request = pending.optJSONObject(index);
              if (request == null || !"pending".equals(request.optString("status"))) continue;
              if (fallback == null) fallback = request;
              if (source == null || source.isEmpty() || source.equals(request.optString("source"))) {
                showRequestApproval(request);
                return;
              }
            }
          }
          if (fallback != null) {
            showRequestApproval(fallback);
            return;
          }
        } catch (Exception ignored) {
          // Keep polling until the timeout.
        }

        try {
          Thread.sleep(POLL_MS);
        } catch (InterruptedException error) {
          Thread.currentThread().interrupt();
          return;
        }
      }
      showRequestMessage(
        "No approval found",
        "The dapp did not send an approval request yet.",
        "Try Connect again from the current site.",
        false
      );
    });
  }

  /**
   * Setting activeRequestId is what binds Approve, Deny and Close to this request.
   */
  private void showRequestApproval(JSONObject request) {
    main.post(() -> {
      ensureRequestDialog();
      activeRequestId = request.optString("id");
      requestTitle.setText(requestTitleFor(request));
      requestOrigin.setText(displayOrigin(request.optString("origin")));
      requestMethod.setText(methodLabel(request.optString("method")));
      requestDetails.setText(requestDetailsFor(request));
      requestStatus.setText("Review this request before approving.");
      requestApprove.setEnabled(true);
      requestDeny.setEnabled(true);
      requestApprove.setVisibility(View.VISIBLE);
      requestDeny.setVisibility(View.VISIBLE);
      showRequestDialogWindow();
    });
  }

  /**
   * Clears activeRequestId, so Approve and Deny do nothing and a later closeRequestApproval for an
   * older id leaves the message up. The origin argument fills the subtitle line; pending shows the
   * two buttons, still disabled.
   */
  private void showRequestMessage(String title, String origin, String details, boolean pending) {
    main.post(() -> {
      ensureRequestDialog();
      activeRequestId = "";
      requestTitle.setText(title);
      requestOrigin.setText(origin);
      requestMethod.setText("EXAMPLEAPP");
      requestDetails.setText(details == null ? "" : details);
      requestStatus.setText("");
      requestApprove.setEnabled(false);
      requestDeny.setEnabled(false);
      requestApprove.setVisibility(pending ? View.VISIBLE : View.GONE);
      requestDeny.setVisibility(pending ? View.VISIBLE : View.GONE);
      showRequestDialogWindow();
    });
  }

  /**
   * Built once. Outside taps do not close it; back presses go through dismissTopNativeSurface.
   * Close only hides the card: nothing is sent to the backend, and a poll for the request keeps
   * running.
   */
  private void ensureRequestDialog() {
    if (requestDialog != null) return;
    requestDialog = new Dialog(getActivity());
    requestDialog.setCanceledOnTouchOutside(false);

    ScrollView scroll = new ScrollView(getActivity());
    LinearLayout root = new LinearLayout(getActivity());
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(16), dp(16), dp(16), dp(16));
    root.setGravity(Gravity.CENTER);

    LinearLayout card = new LinearLayout(getActivity());
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(18), dp(16), dp(18), dp(16));
    card.setBackground(roundedBackground(Color.rgb(16, 10, 28), Color.rgb(116, 39, 255), 18, 1));

    requestTitle = label("", 20, Color.WHITE, Typeface.BOLD);
    requestOrigin = label("", 13, Color.rgb(196, 173, 255), Typeface.BOLD);
    requestMethod = label("", 12, Color.rgb(174, 184, 188), Typeface.NORMAL);
    requestDetails = label("", 14, Color.rgb(236, 238, 244), Typeface.NORMAL);
    requestStatus = label("", 12, Color.rgb(185, 196, 204), Typeface.NORMAL);

    LinearLayout actions = new LinearLayout(getActivity());
    actions.setOrientation(LinearLayout.HORIZONTAL);
    actions.setGravity(Gravity.CENTER);
    actions.setPadding(0, dp(12), 0, 0);

    requestClose = dialogButton("Close", Color.rgb(42, 36, 52));
    requestDeny = dialogButton("Deny", Color.rgb(116, 35, 52));
    requestApprove = dialogButton("Approve", Color.rgb(116, 39, 255));
    // With a message showing, activeRequestId is empty, which still equals itself, so Close
    // dismisses it.
    requestClose.setOnClickListener(view -> closeRequestApproval(activeRequestId));
    requestDeny.setOnClickListener(view -> actOnRequest(false));
    requestApprove.setOnClickListener(view -> actOnRequest(true));

    card.addView(requestTitle, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    card.addView(requestOrigin, topMarginParams(6));
    card.addView(requestMethod, topMarginParams(10));
    card.addView(requestDetails, topMarginParams(8));
    card.addView(requestStatus, topMarginParams(10));
    actions.addView(requestClose, buttonParams());
    actions.addView(requestDeny, buttonParams());
    actions.addView(requestApprove, buttonParams());
    card.addView(actions, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    root.addView(card, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    scroll.addView(root);
    requestDialog.setContentView(scroll);
  }

  private TextView label(String text, int sp, int color, int style) {
    TextView view = new TextView(getActivity());
    view.setText(text);
    // The size is taken as sp, the default unit of setTextSize.
    view.setTextSize(sp);
    view.setTextColor(color);
    view.setTypeface(Typeface.DEFAULT, style);
    view.setLineSpacing(dp(2), 1);
    return view;
  }

  private Button dialogButton(String text, int color) {
    Button button = new Button(getActivity());
    button.setText(text);
    button.setTextColor(Color.WHITE);
    button.setTextSize(13);
    button.setAllCaps(false);
    button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    button.setBackground(roundedBackground(color, 0, 12, 0));
    return button;
  }

  /**
   * dp(dp) passes the parameter's value to the converter method.
   */
  private LinearLayout.LayoutParams topMarginParams(int dp) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    params.topMargin = dp(dp);
    return params;
  }

  private LinearLayout.LayoutParams buttonParams() {
    // Zero width with weight 1 splits the row evenly among the buttons.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(46), 1);
    params.leftMargin = dp(4);
    params.rightMargin = dp(4);
    return params;
  }

  /**
   * A stroke width of 0 skips the border, as the buttons do.
   */
  private GradientDrawable roundedBackground(int fill, int stroke, int radiusDp, int strokeDp) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(dp(radiusDp));
    if (strokeDp > 0) {
      drawable.setStroke(dp(strokeDp), stroke);
    }
    return drawable;
  }

  /**
   * Rounds to the nearest pixel: 16 at density 2.75 is 44.0 + 0.5, cast to 44; 3 at density 1.5 is
   * 4.5 + 0.5, giving 5.
   */
  private int dp(int value) {
    float density = getContext().getResources().getDisplayMetrics().density;
    return (int) (value * density + 0.5f);
  }

  private void showRequestDialogWindow() {
    requestDialog.show();
    if (requestDialog.getWindow() != null) {
      requestDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      requestDialog.getWindow().setDimAmount(0.42f);
      requestDialog.getWindow().setGravity(Gravity.CENTER);
      requestDialog.getWindow().setLayout(MATCH_PARENT, WRAP_CONTENT);
    }
  }

  /**
   * Copies the id on the main thread, so a later card change cannot redirect this call. Approve
   * posts no body, reject posts a reason. Success closes the card; the separate poll in
   * pollDappRequest then sees the new status and answers the page. Failure re-enables both
   * buttons.
   */
  private void actOnRequest(boolean approve) {
    String requestId = activeRequestId;
    if (requestId == null || requestId.isEmpty()) return;
    requestApprove.setEnabled(false);
    requestDeny.setEnabled(false);
    requestStatus.setText(approve ? "Approving..." : "Denying...");
    executor.execute(() -> {
      try {
        String action = approve ? "approve" : "reject";
        JSONObject body = approve ? null : new JSONObject();
        if (body != null) {
          body.put("reason", "Rejected by user.");
        }
        apiJson("POST", "/api/dapp/requests/" + Uri.encode(requestId) + "/" + action, body);
        closeRequestApproval(requestId);
      } catch (Exception error) {
        main.post(() -> {
          requestApprove.setEnabled(true);
          requestDeny.setEnabled(true);
          requestStatus.setText(error.getMessage() == null ? "Request failed." : error.getMessage());
        });
      }
    });
  }

  /**
   * optString yields an empty string for a missing method, so startsWith never meets null.
   */
  private String requestTitleFor(JSONObject request) {
    String method = request.optString("method");
    if ("eth_requestAccounts".equals(method)) return "Connect Wallet";
    if ("walletconnect_sessionProposal".equals(method)) return "Connect WalletConnect";
    if ("personal_sign".equals(method)) return "Sign Message";
    if (method.startsWith("eth_signTypedData")) return "Sign Typed Data";
    if ("eth_sendTransaction".equals(method)) return "Approve Transaction";
    return "Dapp Approval";
  }

  private String methodLabel(String method) {
    if ("eth_requestAccounts".equals(method)) return "Share wallet address";
    if ("walletconnect_sessionProposal".equals(method)) return "WalletConnect session";
    if ("personal_sign".equals(method)) return "Message signature";
    if (method.startsWith("eth_signTypedData")) return "Typed data signature";
    if ("eth_sendTransaction".equals(method)) return "Monad transaction";
    return method == null || method.isEmpty() ? "Dapp request" : method;
  }

  /**
   * Short summaries by method. Example: a personal_sign message of 250 characters shows its first
   * 180 plus "..."; a transaction with data "0x" or no data shows "Data none", anything longer
   * "included".
   */
  private String requestDetailsFor(JSONObject request) {
    String method = request.optString("method");
    JSONArray params = request.optJSONArray("params");
    if ("eth_requestAccounts".equals(method)) {
      return "This lets the site see your Monad wallet address.";
    }
    if ("walletconnect_sessionProposal".equals(method)) {
      JSONObject proposal = params == null ? null : params.optJSONObject(0);
      String name = proposal == null ? "this dapp" : proposal.optString("name", "this dapp");
      return "Connect " + name + " to your EXAMPLEAPP wallet.";
    }
    if ("personal_sign".equals(method)) {
      String message = params == null ? "" : String.valueOf(params.opt(0));
      if (message.length() > 180) message = message.substring(0, 180) + "...";
      return message.isEmpty() ? "Review and sign this message." : message;
    }
    if (method.startsWith("eth_signTypedData")) {
      return "Review the domain and typed data before signing.";
    }
    if ("eth_sendTransaction".equals(method)) {
      JSONObject tx = params == null ? null : params.optJSONObject(0);
      if (tx == null) return "Review this transaction before sending.";
      return "To " + shortAddress(tx.optString("to")) + "\n"
        + "Value " + tx.optString("value", "0x0") + "\n"
        + "Data " + (tx.optString("data", "0x").length() > 2 ? "included" : "none");
    }
    return "Review this request before approving.";
  }

  private String displayOrigin(String origin) {
    if (origin == null || origin.isEmpty()) return "Unknown dapp";
    return origin.replaceFirst("^https?://", "");
  }

  /**
   * Values of 12 characters or fewer are shown whole, empty as --; longer ones keep 6 at the front
   * and 4 at the end, so a 42-character address becomes 0x1234...abcd.
   */
  private String shortAddress(String address) {
    String value = address == null ? "" : address;
    if (value.length() <= 12) return value.isEmpty() ? "--" : value;
    return value.substring(0, 6) + "..." + value.substring(value.length() - 4);
  }

  /**
   * Builds the full-screen login dialog once, then shows it and loads the URL on each call. Its
   * WebView uses a plain WebViewClient, so its pages load inside it without the plugin's routing.
   */
  private void openApproval(String url) {
    main.post(() -> {
      if (approvalDialog == null) {
        approvalDialog = new Dialog(getActivity());
        approvalDialog.setTitle("EXAMPLEAPP Approval");
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.rgb(5, 3, 10));

        Button close = new Button(getActivity());
        close.setText("Close");
        close.setOnClickListener(view -> closeApproval());

        approvalWebView = new WebView(getActivity());
        configureWebView(approvalWebView);
        approvalWebView.setWebViewClient(new WebViewClient());

        layout.addView(close, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        layout.addView(approvalWebView, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        approvalDialog.setContentView(layout);
        if (approvalDialog.getWindow() != null) {
          approvalDialog.getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
        }
      }
      approvalDialog.show();
      // The full-screen size is set again after every show.
      if (approvalDialog.getWindow() != null) {
        approvalDialog.getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
      }
      approvalWebView.loadUrl(url);
    });
  }

  /**
   * Used by the dialog's Close button; posted so it may be called from any thread.
   */
  private void closeApproval() {
    main.post(() -> {
      if (approvalDialog != null && approvalDialog.isShowing()) {
        approvalDialog.dismiss();
      }
    });
  }

  /** The dialog closes only while it shows that request: another may have taken its place. */
  private void closeRequestApproval(String requestId) {
    main.post(() -> {
      if (requestDialog != null && requestDialog.isShowing() && requestId.equals(activeRequestId)) {
        requestDialog.dismiss();
      }
    });
  }

  /**
   * Sends one reply to the page's resolver, passing the JSON payload as a quoted string literal;
   * the guard on the global skips pages without the provider. Errors carry the ApiException status
   * code, otherwise -32603. Example: a rejected request yields
   * {"id":"7","error":{"code":4001,"message":...}}.
   */
  private void dispatchResult(String id, Object result, Exception error) {
    try {
      JSONObject payload = new JSONObject();
      payload.put("id", id);
      if (error != null) {
        JSONObject err = new JSONObject();
        err.put("code", error instanceof ApiException ? ((ApiException) error).statusCode : -32603);
        err.put("message", error.getMessage() == null ? "Request failed." : error.getMessage());
        payload.put("error", err);
      } else {
        payload.put("result", result == null ? JSONObject.NULL : result);
      }
      String script = "window.__tordeZoNativeWalletResolve && window.__tordeZoNativeWalletResolve("
        + JSONObject.quote(payload.toString()) + ");";
      main.post(() -> getBridge().getWebView().evaluateJavascript(script, null));
    } catch (Exception ignored) {
      // The result cannot be delivered to the page.
    }
  }

  /**
   * A wc: URI found anywhere in the text, even nested in encoded query values, takes priority; any
   * intent: URL is claimed next, whatever routeIntentUrl finds in it.
   */
  private boolean routeWalletOrIntentUrl(WebView webView, String raw) {
    String text = raw == null ? "" : raw.trim();
    if (text.isEmpty()) return false;

    String direct = extractWalletConnectUri(text);
    if (!direct.isEmpty()) {
      pairWalletConnect(direct);
      return true;
    }

    if (text.toLowerCase().startsWith("intent:")) {
      return routeIntentUrl(webView, text);
    }
    return false;
  }

  /**
   * Looks for a wc: URI in the intent's data, then in its browser_fallback_url; failing that,
   * loads an http(s) fallback in the given WebView. Returns true on every path, parse errors
   * included, so intent URLs never reach the WebView or another app.
   */
  private boolean routeIntentUrl(WebView webView, String raw) {
    try {
      Intent intent = Intent.parseUri(raw, Intent.URI_INTENT_SCHEME);
      Uri data = intent.getData();
      String wcUri = extractWalletConnectUri(data == null ? "" : data.toString());
      if (wcUri.isEmpty()) {
        wcUri = extractWalletConnectUri(intent.getStringExtra("browser_fallback_url"));
      }
      if (!wcUri.isEmpty()) {
        pairWalletConnect(wcUri);
        return true;
      }

      String fallback = intent.getStringExtra("browser_fallback_url");
      if (isHttpUrl(fallback)) {
        loadInsideMainWebView(webView, fallback);
      }
    } catch (Exception error) {
      Logger.warn("Unable to route intent URL inside wallet: " + error.getMessage());
    }
    return true;
  }

  private boolean isHttpUrl(String raw) {
    if (raw == null || raw.trim().isEmpty()) return false;
    String scheme = Uri.parse(raw).getScheme();
    return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
  }

  /**
   * Registers the provider before the load so it applies from document start.
   */
  private void loadInsideMainWebView(WebView webView, String url) {
    if (!isHttpUrl(url)) return;
    registerDocumentStart(webView, url);
    main.post(() -> webView.loadUrl(url));
  }

  /**
   * Returns text starting with wc: (case-sensitive), else empty. Markers are plain substrings, so
   * redirect_url= also matches url=, and only the first hit of each is read. The value is cut at
   * the first & before decoding, so encoded ampersands inside it survive. Example:
   * ?uri=wc%3Aabc%402%3Fk%3Dv&x=1 gives wc:abc@2?k=v. Recursion ends because each call gets a
   * strictly shorter string.
   */
  private String extractWalletConnectUri(String raw) {
    String text = raw == null ? "" : raw.trim();
    if (text.startsWith("wc:")) return text;

    String[] markers = new String[] {"wc=", "uri=", "walletconnect=", "walletConnect=", "url=", "text="};
    for (String marker : markers) {
      int index = text.indexOf(marker);
      if (index < 0) continue;
      String encoded = text.substring(index + marker.length());
      int amp = encoded.indexOf('&');
      if (amp >= 0) {
        encoded = encoded.substring(0, amp);
      }
      try {
        encoded = Uri.decode(encoded);
      } catch (Exception ignored) {
        // Keep the raw value and let recursive marker parsing continue.
      }
      String nested = extractWalletConnectUri(encoded);
      if (!nested.isEmpty()) return nested;
    }
    return "";
  }

  /**
   * Carries an HTTP status or one of the fixed codes used here (400, 401, 404, 500, 4001), which
   * dispatchResult sends to the page as error.code.
   */
  private static class ApiException extends Exception {
    final int statusCode;

    ApiException(int statusCode, String message) {
      super(message);
      this.statusCode = statusCode;
    }
  }
}
