/*
 * Exercises how the main WebViewClient, the chrome client and new intents route URLs.
 * WalletConnect pairing links work whether they come raw, inside a dapp URL's uri parameter, or
 * wrapped in an intent: URL. Each leads, when signed in, to a session-proposal dialog that the
 * test denies; a link that does not pair opens the login page. An intent: URL with a browser
 * fallback loads the fallback in the main WebView. Https pages load in place with the provider
 * registered, and mailto goes to another app. A popup's navigation lands in the main WebView, and
 * deep links either load a wallet page or pair.
 */
package com.tordezo.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** WalletConnect pairing, navigation routing, popups and deep links. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
  private static final String SYM_KEY = "7ff3e362f825ab868e20e767fe580d0311181632707e7c878cbeca0238d45b8b";
  private ActivityController<MainActivity> app;
  private WebView webView;
  private WebViewClient client;

  @Before
  public void launch() throws Exception {
    app = AppHost.launch();
    webView = AppHost.webView(app);
    client = shadowOf(webView).getWebViewClient();
  }

  private static String walletConnectUri(String topic) {
    // Topics passed in are 16 hex digits; expectProposal matches on their first eight, which the
    // proposal's name carries.
    return "wc:" + topic + "@2?relay-protocol=irn&symKey=" + SYM_KEY;
  }

  /** Waits for the session proposal of the pairing with that topic, then denies it. */
  private void expectProposal(String topic) throws Exception {
    // Waiting for this topic's name keeps one test's earlier proposal from satisfying the next
    // wait.
    AppHost.waitFor("the proposal of " + topic, () -> AppHost.dialogText().contains("WalletConnect dapp " + topic));
    assertTrue(AppHost.dialogText().startsWith("Connect WalletConnect"));
    AppHost.click("Deny");
    AppHost.waitFor("the dialog to close", () -> AppHost.shownDialog() == null);
  }

  @Test
  public void walletConnectLinksPairWhereverTheyArrive() throws Exception {
    AppHost.logIn();
    StringBuilder seen = new StringBuilder();
    assertTrue(client.shouldOverrideUrlLoading(webView, walletConnectUri("a1a1a1a1a1a1a1a1")));
    // The supplier appends every dialog text it sees. Because waitFor runs one looper task at a
    // time, it catches the short-lived "Connecting dapp" dialog before the proposal replaces it,
    // and the index check proves that dialog came first.
    AppHost.waitFor("the proposal", () -> seen.append(AppHost.dialogText()).indexOf("Connect WalletConnect") >= 0);
    int connecting = seen.indexOf("Connecting dapp");
    assertTrue(connecting >= 0 && connecting < seen.indexOf("Connect WalletConnect"));
    expectProposal("a1a1a1a1");

    // The same pairing link, percent-encoded in a dapp URL's uri parameter, is taken over instead
    // of loaded.
    assertTrue(client.shouldOverrideUrlLoading(webView,
      "https://dapp.example.org/connect?uri=" + Uri.encode(walletConnectUri("b2b2b2b2b2b2b2b2"))));
    expectProposal("b2b2b2b2");
    // Wrapped as an intent: URL, the pairing link is unwrapped and paired the same way.
    assertTrue(client.shouldOverrideUrlLoading(webView, "intent:" + walletConnectUri("c3c3c3c3c3c3c3c3") + "#Intent;end"));
    expectProposal("c3c3c3c3");

    // A link that does not pair is still taken over and ends on the login page in a dialog.
    assertTrue(client.shouldOverrideUrlLoading(webView, "wc:not-a-pairing@2"));
    AppHost.waitFor("the login page", () -> AppHost.shownWebViewUrl().endsWith("/?tab=dapps&auth=login"));
  }

  @Test
  public void navigationIsRoutedByScheme() throws Exception {
    String fallback = "https://dapp.example.org/download";
    // The scheme and package name no app here, so the browser_fallback_url is loaded in the main
    // WebView instead.
    assertTrue(client.shouldOverrideUrlLoading(webView,
      "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;S.browser_fallback_url=" + Uri.encode(fallback) + ";end"));
    AppHost.waitFor("the fallback page", () -> fallback.equals(webView.getUrl()));
    // Exactly one script shows the provider was registered once for the fallback's origin, not
    // once per route.
    assertEquals(1, WebViewEngine.documentStartScripts(webView, "https://dapp.example.org").size());

    // Plain https is left to the WebView to load, yet the provider is already registered for that
    // origin before the page starts.
    assertFalse(client.shouldOverrideUrlLoading(webView, "https://swap.example.net/trade"));
    assertEquals(1, WebViewEngine.documentStartScripts(webView, "https://swap.example.net").size());

    // Not the plugin's: Capacitor hands it to another app.
    assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@example.org"));
    assertEquals("mailto:help@example.org", shadowOf(app.get()).getNextStartedActivity().getDataString());
  }

  @Test
  public void popupNavigationLoadsInTheMainWebView() throws Exception {
    // The transport travels in a Message, as a WebView hands it to onCreateWindow, and the chrome
    // client puts the new WebView in it.
    WebView.WebViewTransport transport = webView.new WebViewTransport();
    Message created = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
    assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, created));
    WebView popup = transport.getWebView();
    assertNotSame(webView, popup);

    WebViewClient popupClient = shadowOf(popup).getWebViewClient();
    // about:blank in the popup leaves the main WebView where it was.
    popupClient.onPageStarted(popup, "about:blank", null);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(AppHost.APP_ORIGIN, webView.getUrl());
    // The popup's first real navigation is taken over and loaded in the main WebView.
    assertTrue(popupClient.shouldOverrideUrlLoading(popup, "https://dapp.example.org/popup"));
    AppHost.waitFor("the popup's page", () -> "https://dapp.example.org/popup".equals(webView.getUrl()));
  }

  @Test
  public void deepLinksLoadOrPair() throws Exception {
    // A deep link into the wallet origin loads in the existing WebView instead of starting
    // anything.
    app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHost.APP_ORIGIN + "/?tab=dapps")));
    AppHost.waitFor("the wallet page", () -> (AppHost.APP_ORIGIN + "/?tab=dapps").equals(webView.getUrl()));

    // Signing in first, since in these tests pairing only reaches a proposal with a session.
    AppHost.logIn();
    app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(walletConnectUri("d4d4d4d4d4d4d4d4"))));
    expectProposal("d4d4d4d4");
  }
}
