package com.tordezo.wallet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.webkit.WebMessageCompat;

import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The host's part, for the tests and the start: Android's side of the app, as a user drives it. */
final class AppHost {
  static final String APP_ORIGIN = "https://exampleapp.example";

  private AppHost() {}

  /** Starts MainActivity from the launcher intent, once the backend stand-in answers. */
  static ActivityController<MainActivity> launch() throws Exception {
    for (int attempt = 0; ; attempt += 1) {
      try (Socket ignored = new Socket("exampleapp.example", 443)) {
        break;
      } catch (Exception error) {
        if (attempt > 150) throw error;
        Thread.sleep(100);
      }
    }
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    return Robolectric.buildActivity(MainActivity.class, launcher).setup();
  }

  static WebView webView(ActivityController<MainActivity> app) {
    return app.get().getBridge().getWebView();
  }

  /**
   * Runs the main looper, one task at a time so that a dialog that another soon replaces is still
   * seen, until the condition holds; background work goes on in real time.
   */
  static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    for (int attempt = 0; !condition.getAsBoolean(); attempt += 1) {
      if (attempt > 2000) throw new AssertionError("Timed out waiting for " + what);
      if (looper.isIdle()) {
        Thread.sleep(10);
      } else {
        looper.runOneTask();
      }
    }
  }

  /** Posts to the wallet's message listener as the page's provider does, from the top frame. */
  static void pageRequest(WebView webView, String json) {
    WebViewEngine.webMessageListener(webView, "TordeZoNativeWallet")
      .onPostMessage(webView, new WebMessageCompat(json), Uri.parse(webView.getUrl()), true, null);
  }

  /** Waits for what the plugin hands the page, through __tordeZoNativeWalletResolve, for that call. */
  static JSONObject answer(WebView webView, String id) throws InterruptedException {
    JSONObject[] answer = new JSONObject[1];
    waitFor("the answer to " + id, () -> {
      answer[0] = resolved(shadowOf(webView).getLastEvaluatedJavascript());
      return answer[0] != null && id.equals(answer[0].optString("id"));
    });
    return answer[0];
  }

  private static JSONObject resolved(String script) {
    String call = "window.__tordeZoNativeWalletResolve(";
    if (script == null || !script.contains(call)) return null;
    String text = script.substring(script.indexOf(call) + call.length(), script.lastIndexOf(");"));
    try {
      return new JSONObject(new JSONArray("[" + text + "]").getString(0));
    } catch (JSONException error) {
      throw new AssertionError("The page got no JSON text: " + script, error);
    }
  }

  static Dialog shownDialog() {
    Dialog shown = null;
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (dialog.isShowing()) shown = dialog;
    }
    return shown;
  }

  /** The texts of the dialog on screen, or "" when none is. */
  static String dialogText() {
    Dialog dialog = shownDialog();
    return dialog == null ? "" : String.join("\n", texts(dialog.getWindow().getDecorView(), new ArrayList<>()));
  }

  private static List<String> texts(View view, List<String> out) {
    if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
      out.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index += 1) {
        texts(((ViewGroup) view).getChildAt(index), out);
      }
    }
    return out;
  }

  static void click(String label) {
    View button = find(shownDialog().getWindow().getDecorView(),
      view -> view instanceof TextView && label.contentEquals(((TextView) view).getText()));
    if (button == null) throw new AssertionError("No " + label + " on screen");
    button.performClick();
  }

  /** The web page in the dialog on screen, or null. */
  static WebView shownWebView() {
    Dialog dialog = shownDialog();
    return dialog == null ? null : (WebView) find(dialog.getWindow().getDecorView(), view -> view instanceof WebView);
  }

  static String shownWebViewUrl() {
    WebView page = shownWebView();
    return page == null ? "" : String.valueOf(page.getUrl());
  }

  private static View find(View view, Predicate<View> wanted) {
    if (wanted.test(view)) return view;
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index += 1) {
        View found = find(((ViewGroup) view).getChildAt(index), wanted);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** Opens the wallet's login page as its WebView would, keeping the session cookie that it sets. */
  static void logIn() throws Exception {
    HttpURLConnection login = (HttpURLConnection) new URL(APP_ORIGIN + "/?tab=dapps&auth=login").openConnection();
    CookieManager.getInstance().setCookie(APP_ORIGIN, login.getHeaderField("set-cookie"));
    login.disconnect();
  }
}
