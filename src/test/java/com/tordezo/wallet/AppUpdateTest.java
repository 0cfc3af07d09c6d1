package com.tordezo.wallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The delayed update check on launch, and Download with its checks. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
  private static final String APK = "exampleapp-wallet-v1.1.0.apk";
  private static final Path SERVED = Path.of(System.getProperty("stub.dir"), APK);
  private ActivityController<MainActivity> app;

  /**
   * Each test starts with the session cookie already in the cookie store, so the check's calls
   * made after launch are signed in.
   */
  @Before
  public void logIn() throws Exception {
    AppHost.logIn();
  }

  /** Launches and lets the update check, 1.8 s after launch, answer. */
  private void launchAndCheck() throws Exception {
    app = AppHost.launch();
    // idleFor moves the fake clock and runs tasks posted with that delay, so the check starts
    // here. Its network answer comes back in real time, which is why callers then use waitFor
    // instead of idle.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
  }

  private void launchToUpdateDialog() throws Exception {
    launchAndCheck();
    AppHost.waitFor("the update dialog", () -> AppHost.dialogText().startsWith("Update Available"));
  }

  /**
   * The file provider URI asserted in the first test maps to this same updates/ path in the cache
   * dir.
   */
  private File saved() {
    return new File(app.get().getCacheDir(), "updates/" + APK);
  }

  @Test
  public void newerBuildIsOfferedDownloadedCheckedAndInstalled() throws Exception {
    // With installs allowed, Download should go straight to the package installer instead of
    // Settings.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    launchToUpdateDialog();
    // Version, size and current version in the dialog all come from the version answer and the
    // installed package.
    assertTrue(AppHost.dialogText().contains("Version 1.1.0 is ready (1 KB)."));
    assertTrue(AppHost.dialogText().contains("Current version 1.0.0"));

    AppHost.click("Download");
    // peekNextStartedActivity leaves the intent queued, so the next line can still take it.
    AppHost.waitFor("the installer", () -> shadowOf(app.get()).peekNextStartedActivity() != null);
    Intent install = shadowOf(app.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("content://com.tordezo.wallet.fileprovider/updates/" + APK, install.getDataString());
    assertEquals("application/vnd.android.package-archive", install.getType());
    // Byte-for-byte equality shows the whole served file was saved.
    assertArrayEquals(Files.readAllBytes(SERVED), Files.readAllBytes(saved().toPath()));
  }

  @Test
  public void withoutInstallPermissionDownloadOpensSettings() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
    launchToUpdateDialog();
    AppHost.click("Download");
    AppHost.waitFor("Settings", () -> shadowOf(app.get()).peekNextStartedActivity() != null);
    Intent settings = shadowOf(app.get()).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:com.tordezo.wallet", settings.getDataString());
    // The dialog stays up with this hint, so the user can come back from Settings and retry.
    assertTrue(AppHost.dialogText().contains("Allow installs for EXAMPLEAPP, then tap Install again."));
  }

  @Test
  public void changedDownloadFailsItsChecksumAndIsDeleted() throws Exception {
    launchToUpdateDialog();
    byte[] original = Files.readAllBytes(SERVED);
    try {
      // The dialog already holds the checksum of the first file, so the bytes downloaded after
      // this rewrite cannot match it.
      Files.writeString(SERVED, "Another build served after the version answer.\n");
      AppHost.click("Download");
      AppHost.waitFor("the failure", () -> AppHost.dialogText().contains("Update checksum did not match."));
    } finally {
      // Runs even if the wait times out, since other tests read the same served file.
      Files.write(SERVED, original);
    }
    assertTrue(AppHost.dialogText().contains("Try Again"));
    // A download that fails its checksum must not be left in the cache.
    assertFalse(saved().exists());
  }

  @Test
  public void currentBuildShowsNothing() throws Exception {
    // Raises the installed version code to 2, which the test expects to be at least the offered
    // build's code, so no update is offered.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.tordezo.wallet").setLongVersionCode(2);
    launchAndCheck();
    // Gives the check's real network call time to return; idle then runs whatever it posted, so a
    // dialog would be showing by the assert.
    Thread.sleep(1500);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(AppHost.shownDialog());
  }
}
