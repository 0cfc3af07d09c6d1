package com.tordezo.wallet;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start, not a test: `mvn -q test -Dtest=Launch` launches MainActivity from the launcher intent,
 * against the backend stand-in, and prints what a user would see.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void start() throws Exception {
    ActivityController<MainActivity> app = AppHost.launch();
    // Lets the plugin's delayed update check run and answer.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    Thread.sleep(1500);
    shadowOf(Looper.getMainLooper()).idle();

    System.out.println("WebView: " + AppHost.webView(app).getUrl());
    String dialog = AppHost.dialogText();
    System.out.println(dialog.isEmpty() ? "No dialog on screen." : "Dialog on screen:\n" + dialog);
  }
}
