package com.tordezo.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;

import java.net.InetSocketAddress;
import java.net.ProxySelector;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The provider in dapp pages, dapp RPC, approval of a pending request, login on 401. */
@RunWith(RobolectricTestRunner.class)
public class DappRequestTest {
  private static final String DAPP = "https://dapp.example.org";
  private WebView webView;

  @Before
  public void launch() throws Exception {
    webView = AppHost.webView(AppHost.launch());
  }

  @Test
  public void providerGoesToDappPagesAndTheMarkerToTheWallet() throws Exception {
    // The first script registered for a dapp origin is the provider. The wallet's own origin gets
    // a marker script and must not get the provider.
    String provider = WebViewEngine.documentStartScripts(webView, "https://nad.fun").get(0);
    assertTrue(provider.contains("window.__tordeZoNativeWalletResolve = function"));
    assertTrue(WebViewEngine.documentStartScripts(webView, AppHost.APP_ORIGIN).stream()
      .anyMatch(script -> script.contains("tordeZoWallet='mobile'")));
    assertFalse(WebViewEngine.documentStartScripts(webView, AppHost.APP_ORIGIN).contains(provider));

    // From here on the shadow runs the WebViewClient's page-load callbacks on each loadUrl, so the
    // plugin reacts to loads as on a device.
    shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
    webView.loadUrl(DAPP + "/swap");
    shadowOf(Looper.getMainLooper()).idle();
    // Loading a dapp page both registers the provider for that origin and evaluates it into the
    // current page at once.
    assertEquals(provider, WebViewEngine.documentStartScripts(webView, DAPP).get(0));
    assertEquals(provider, shadowOf(webView).getLastEvaluatedJavascript());

    webView.loadUrl(AppHost.APP_ORIGIN + "/?tab=dapps");
    shadowOf(Looper.getMainLooper()).idle();
    // A wallet page load instead evaluates a script that tags the surface as the Android app.
    assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("tordeZoSurface='android-app'"));
  }

  @Test
  public void rpcAnswersReachThePageWithTheirErrorCodes() throws Exception {
    AppHost.logIn();
    webView.loadUrl(DAPP + "/");
    AppHost.pageRequest(webView, "{\"id\":\"chain-1\",\"method\":\"eth_chainId\"}");
    // The stand-in's chain id, from stubs/backend.properties.
    assertEquals("0x8f", AppHost.answer(webView, "chain-1").getString("result"));

    // A request with no method is refused with 400 and this message, and the answer still reaches
    // the page under its id.
    AppHost.pageRequest(webView, "{\"id\":\"bad-1\",\"params\":[]}");
    JSONObject error = AppHost.answer(webView, "bad-1").getJSONObject("error");
    assertEquals(400, error.getInt("code"));
    assertEquals("Invalid dapp request.", error.getString("message"));

    // A frame inside the page is not served, so nothing asks to connect under the page's origin.
    WebViewEngine.webMessageListener(webView, "TordeZoNativeWallet").onPostMessage(webView,
      new WebMessageCompat("{\"id\":\"frame-1\",\"method\":\"eth_requestAccounts\"}"),
      Uri.parse("https://ads.example.net"), false, null);
    // There is no answer to wait for, so the looper runs for 1.5 s of real time before checking
    // that no connect dialog appeared.
    long end = System.currentTimeMillis() + 1500;
    AppHost.waitFor("a while", () -> System.currentTimeMillis() > end);
    assertNull(AppHost.shownDialog());
  }

  @Test
  public void pendingRequestsWaitForApproveDenyOrClose() throws Exception {
    AppHost.logIn();
    webView.loadUrl(DAPP + "/connect");
    AppHost.pageRequest(webView, "{\"id\":\"connect-1\",\"method\":\"eth_requestAccounts\"}");
    AppHost.waitFor("the request dialog", () -> AppHost.dialogText().contains("Connect Wallet"));
    assertTrue(AppHost.dialogText().contains("dapp.example.org\nShare wallet address"));
    // The network is down for about two polls: the proxy that it then goes through refuses. The
    // request still waits for its answer.
    ProxySelector network = ProxySelector.getDefault();
    ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 9)));
    try {
      Thread.sleep(2500);
    } finally {
      // Restores the real selector even if the sleep is interrupted, so later requests and tests
      // reach the network.
      ProxySelector.setDefault(network);
    }
    // The answer below still carries connect-1, so the pending request outlived the failed polls.
    AppHost.click("Approve");
    String address = AppHost.answer(webView, "connect-1").getJSONArray("result").getString(0);
    // One lowercase 0x address of 40 hex digits.
    assertTrue(address.matches("0x[0-9a-f]{40}"));
    assertNull(AppHost.shownDialog());

    AppHost.pageRequest(webView, "{\"id\":\"sign-1\",\"method\":\"personal_sign\",\"params\":[\"0x6869\",\"" + address + "\"]}");
    AppHost.waitFor("the sign dialog", () -> AppHost.dialogText().contains("Sign Message\ndapp.example.org"));
    AppHost.click("Deny");
    JSONObject error = AppHost.answer(webView, "sign-1").getJSONObject("error");
    // Deny reaches the page as error 4001 with the rejection message.
    assertEquals(4001, error.getInt("code"));
    assertEquals("Rejected by user.", error.getString("message"));

    AppHost.pageRequest(webView, "{\"id\":\"send-1\",\"method\":\"eth_sendTransaction\",\"params\":[{\"to\":\"" + address + "\",\"value\":\"0x1\"}]}");
    AppHost.waitFor("the transaction dialog", () -> AppHost.dialogText().contains("Approve Transaction"));
    // Close only dismisses the dialog; the test checks that it goes and does not wait for an
    // answer.
    AppHost.click("Close");
    AppHost.waitFor("the dialog to close", () -> AppHost.shownDialog() == null);
  }

  @Test
  public void unauthorizedCallsResolveQuietlyOrWaitForLogin() throws Exception {
    webView.loadUrl(DAPP + "/");
    AppHost.pageRequest(webView, "{\"id\":\"accounts-2\",\"method\":\"eth_accounts\"}");
    // Without a session, eth_accounts resolves to an empty array and eth_coinbase to null, and
    // neither call opens a dialog.
    assertEquals(0, AppHost.answer(webView, "accounts-2").getJSONArray("result").length());
    AppHost.pageRequest(webView, "{\"id\":\"coinbase-2\",\"method\":\"eth_coinbase\"}");
    assertTrue(AppHost.answer(webView, "coinbase-2").isNull("result"));
    assertNull(AppHost.shownDialog());

    AppHost.pageRequest(webView, "{\"id\":\"sign-2\",\"method\":\"personal_sign\",\"params\":[\"hello\"]}");
    // A signing call without a session opens the login page in a dialog. Setting the cookie here
    // then lets the same request go on to its sign dialog.
    AppHost.waitFor("the login page", () -> AppHost.shownWebViewUrl().equals(AppHost.APP_ORIGIN + "/?tab=dapps&auth=login"));
    AppHost.logIn();
    AppHost.waitFor("the sign dialog", () -> AppHost.dialogText().contains("Sign Message"));
    AppHost.click("Approve");
    // 0x plus 130 hex digits, the 65 bytes of an r, s, v signature.
    assertTrue(AppHost.answer(webView, "sign-2").getString("result").matches("0x[0-9a-f]{130}"));
  }
}
