/*
 * Checks MainActivity's sign-in, session and response handling against the test backend. Sign-in
 * shows a match code, opens the browser and fills the account once the activity resumes. A backend
 * restarted from the same data no longer knows the token or device, and the app must then clear
 * them. Sign-out ends the token on both sides. parseNativeResponse maps HTTP codes and bodies to
 * messages or data.
 */
package io.galtevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import io.galtevan.stub.Backend;

import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

public class SessionTest extends Screen {
  @Test public void signInShowsTheCodeOpensTheBrowserAndFillsTheAccount() throws Exception {
    start(MainActivity.class);
    click("Sign in / create account");
    shows("Waiting for passkey approval · match code " + activity.deviceCode, "Match code: " + activity.deviceCode);
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    // The browser address carries the device parameter that the backend approves before resume.
    assertTrue(browser.getDataString().startsWith("https://app.example/#security?device="));
    resume();
    shows("Account connected · read-only until ", "Alex Morgan\nNo wallet linked. Registration does not assign funds.",
        "Permission passport\nNo personal agent permission configured.", "Payment history\nNo refreshed payment history.",
        "125.50 rUSD\nRemaining allowance: 20.00 rUSD\nPermission enabled; expiry and limits still apply");
    // A plain sign-in grants read-only access, not agent access.
    assertFalse(activity.agentAccess);
    // With the backend stopped, refresh must show no balance rather than an old one.
    backend.stop(); click("Refresh vault balance");
    shows("Balance unavailable\nRefresh to retry. No replacement balance is shown.");
    click("Try guided demo");
    assertEquals("https://app.example/demo.html", shadowOf(activity).getNextStartedActivity().getDataString());
    click("Home");
    shows("— jUSD");
    click("Receive");
    shows("Activate your wallet first");
  }

  @Test public void transfersAskForAgentScope() throws Exception {
    start(MainActivity.class);
    click("Explore public demo"); click("Transfers");
    click("Connect sponsored test-agent access");
    // Thirty seconds of main-looper time let any delayed status polling run before both access
    // flags are checked.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); settle();
    click("Transfers");
    assertTrue(activity.agentAccess && activity.assistantAccess);
    shows("Account connected · test agent enabled until ", "YOUR DEMONSTRATION WALLET");
  }

  @Test public void aTokenOrDeviceTheBackendNoLongerKnowsClearsTheSession() throws Exception {
    start(MainActivity.class);
    signIn("Sign in / create account");
    // A fresh backend from the same file has no sessions, so the old token is refused on the next
    // check.
    backend.stop(); backend = Backend.start(Paths.get("stubs/backend-data.json"));
    click("Check connection / refresh account");
    shows("Session expired. Sign in again.");
    // A refused token is cleared to the empty string.
    assertEquals("", activity.sessionToken);
    click("Sign in & connect app");
    // The sign-in started here registers a device on the old backend; after the restart the device
    // is unknown on resume, so deviceId is cleared.
    backend.stop(); backend = Backend.start(Paths.get("stubs/backend-data.json"));
    resume();
    shows("Session expired. Sign in again.");
    assertEquals("", activity.deviceId);
  }

  @Test public void signOutEndsTheSessionOnBothSides() throws Exception {
    start(MainActivity.class);
    signIn("Sign in / create account");
    String token = activity.sessionToken;
    click("Sign out");
    shows("Guest · sign in to use your learning account");
    // The backend must refuse the old token after sign-out, not just the app forget it.
    try { activity.nativeRequest("/device/status", null, token); fail(); } catch (SecurityException expected) { }
  }

  @Test public void aCheckThatFailsAfterSignOutLeavesSignInOpen() throws Exception {
    start(MainActivity.class);
    signIn("Sign in / create account");
    // Resuming with the backend down queues a failing check; awaitWorker lets it fail while its
    // answer stays queued. Sign-out and a new sign-in then follow, and that late failure must not
    // block the new sign-in.
    backend.stop(); controller.pause().resume(); awaitWorker();
    click("Sign out");
    backend = Backend.start(Paths.get("stubs/backend-data.json"));
    click("Sign in & connect app");
    shows("Waiting for passkey approval · match code ");
  }

  @Test public void homeWalksHowItWorks() throws Exception {
    start(MainActivity.class);
    click("Explore public demo"); click("How it works");
    shows("1 / 3 · A wallet you can understand");
    click("Next"); click("Next");
    shows("3 / 3 · You make the final decision", "Start exploring");
    click("Start exploring"); click("2 · Activate your test wallet");
    shows("GalteVan  /  Agent", "Connect sponsored test-agent access");
  }

  @Test public void responsesMapToTheirMessages() throws Exception {
    start(MainActivity.class);
    String[][] cases = {{"401", "{}", "Session expired. Sign in again."}, {"429", "", "Too many requests. Wait one minute and check the saved status before retrying."},
        {"409", "{\"error\":\"Quote expired.\"}", "Quote expired."}, {"500", "<html>", "Request unavailable. Check the saved status before retrying."}};
    // Each row gives status, body and expected message. 401 means an expired session and 429 rate
    // limiting; 409 uses the body's error text and 500 with a non-JSON body gets the generic
    // message.
    for (String[] c : cases) try { activity.parseNativeResponse(Integer.parseInt(c[0]), c[1], "/api/account"); fail(); } catch (Exception e) { assertEquals(c[2], e.getMessage()); }
    // A 400 from the device claim path is a SecurityException, not a plain error.
    try { activity.parseNativeResponse(400, "{}", "/device/claim"); fail(); } catch (SecurityException expected) { }
    // A top-level JSON array in a 200 body is returned wrapped under "rows".
    JSONObject rows = activity.parseNativeResponse(200, "[{\"id\":\"a\"}]", "/api/history");
    assertEquals("a", rows.getJSONArray("rows").getJSONObject(0).getString("id"));
  }
}
