/*
 * Covers MainActivity's launch setup and the order in which hardware Back unwinds what is on
 * screen. The first test checks the WebView settings, cookie acceptance, and the message listener
 * and chrome client that the plugin installs. The second test opens three dialogs: the update
 * offer, a login page from a broken pairing link, and a connect request. It then presses Back over
 * and over. The request closes, then the update offer, then the login dialog goes back one page
 * before closing. After that the page itself is asked, then WebView history is used, and last the
 * task is moved back.
 */
package com.tordezo.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Launch and hardware Back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void launchLoadsThePluginThroughTheBridge() throws Exception {
    ActivityController<MainActivity> app = AppHost.launch();
    WebView webView = AppHost.webView(app);
    WebSettings settings = webView.getSettings();

    assertEquals(AppHost.APP_ORIGIN, webView.getUrl());
    assertTrue(settings.getJavaScriptEnabled());
    assertTrue(settings.getDomStorageEnabled());
    // Multiple windows must be on, or a page's window.open would not reach the chrome client's
    // onCreateWindow.
    assertTrue(settings.supportMultipleWindows());
    assertTrue(settings.getJavaScriptCanOpenWindowsAutomatically());
    assertTrue(CookieManager.getInstance().acceptCookie());
    assertNotNull(WebViewEngine.webMessageListener(webView, "TordeZoNativeWallet"));
    // Compared by simple name, so the test does not reference the client class itself.
    assertEquals("DappWebChromeClient", shadowOf(webView).getWebChromeClient().getClass().getSimpleName());
  }

  @Test
  public void backClosesTheTopSurfaceThenAsksThePageThenHistory() throws Exception {
    // Signed in before launch so the update check can answer and show its dialog.
    AppHost.logIn();
    ActivityController<MainActivity> app = AppHost.launch();
    WebView webView = AppHost.webView(app);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
    AppHost.waitFor("the update dialog", () -> AppHost.dialogText().startsWith("Update Available"));
    Dialog update = AppHost.shownDialog();
    // A pairing link that does not parse is handed straight to the WebViewClient; the test expects
    // it to open the login page in a dialog.
    shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "wc:broken@2");
    AppHost.waitFor("the login page", () -> AppHost.shownWebViewUrl().endsWith("/?tab=dapps&auth=login"));
    Dialog approval = AppHost.shownDialog();
    WebView approvalPage = AppHost.shownWebView();
    // A second page inside the login dialog gives that dialog history, which the third Back uses.
    approvalPage.loadUrl(AppHost.APP_ORIGIN + "/?tab=dapps&auth=login&step=2");
    webView.loadUrl("https://dapp.example.org/");
    AppHost.pageRequest(webView, "{\"id\":\"back-1\",\"method\":\"eth_requestAccounts\"}");
    AppHost.waitFor("the request dialog", () -> AppHost.dialogText().startsWith("Connect Wallet"));
    Dialog request = AppHost.shownDialog();

    back(app);
    assertFalse(request.isShowing());
    assertTrue(update.isShowing());
    back(app);
    assertFalse(update.isShowing());
    back(app);
    assertTrue(approval.isShowing());
    assertEquals(AppHost.APP_ORIGIN + "/?tab=dapps&auth=login", approvalPage.getUrl());
    back(app);
    assertFalse(approval.isShowing());

    back(app);
    // With no dialogs left, Back evaluates the page's back hook, and the callback's answer
    // decides. "true" means the page handled it, so no goBack follows.
    assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.__tordeZoAndroidBack()"));
    shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertEquals(0, shadowOf(webView).getGoBackInvocations());
    back(app);
    // "false" falls back to goBack. The history exists because WebViewEngine records each loaded
    // URL as a finished page.
    shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertFalse(shadowOf(app.get()).isTaskMovedToBack());
    back(app);
    shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    // After that one goBack no earlier page is left, so another "false" moves the task to the
    // back.
    assertTrue(shadowOf(app.get()).isTaskMovedToBack());
  }

  private static void back(ActivityController<MainActivity> app) {
    // Goes through the OnBackPressedDispatcher as hardware Back does, then idles so the work it
    // posts runs before the asserts.
    app.get().getOnBackPressedDispatcher().onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();
  }
}
