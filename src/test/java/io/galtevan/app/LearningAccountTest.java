/*
 * Checks the learning account lifecycle in LearningActivity: sign-in, the one-time quick guide, AI
 * sharing consent, session expiry warnings, sign-out and account deletion. Consent is read from
 * both the activity field and the Account switch after each refresh, so the two must agree.
 * Sign-out must end the token on the backend as well. The guide's final steps lead to Exchange
 * when signed in and to Security when signed out.
 */
package io.galtevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Switch;

import org.junit.Test;

public class LearningAccountTest extends Screen {
  @Test public void signInOpensTheGuideOnceAndKeepsAiSharing() throws Exception {
    LearningActivity app = start(LearningActivity.class);
    click("Account"); signIn("Sign in / create account");
    shows("Learn by doing.", "Quick guide");
    click("Skip all");
    shows("Account connected · test agent enabled until ", "Alex Morgan");
    click("Allow sharing this data with Timeweb AI");
    click("Refresh connection");
    // Only the activity window remains after a refresh, so the guide opens once per sign-in and
    // not on every refresh.
    assertEquals(1, windows().size());
    assertTrue(app.aiConsent && nth(Switch.class, 0).isChecked());
    click("Allow sharing this data with Timeweb AI");
    click("Refresh connection");
    assertFalse(app.aiConsent || nth(Switch.class, 0).isChecked());
    // An expiry one minute ahead is inside the warning window, so opening Account shows the "ends
    // soon" notice.
    app.sessionExpires = System.currentTimeMillis() + 60_000; click("Account");
    shows("Session ends soon. Sign in again; your unapproved form needs a fresh review.");
    String token = app.sessionToken;
    click("Sign out");
    shows("Guest · sign in to use your learning account");
    // The token is kept before sign-out so it can be replayed; the backend must refuse it with
    // SecurityException.
    try { app.nativeRequest("/api/privacy", null, token); fail(); } catch (SecurityException expected) { }
  }

  @Test public void deleteNeedsConfirmationAndStartsAfresh() throws Exception {
    LearningActivity app = learning(true);
    // "Keep account" cancels the confirmation and leaves the account signed in.
    click("Account"); click("Delete my account"); click("Keep account");
    shows("Alex Morgan");
    click("Delete my account"); click("Delete permanently");
    shows("Account deleted; blockchain records remain.", "Guest · sign in to use your learning account");
    signIn("Sign in / create account"); click("Skip all");
    click("Portfolio");
    // After deletion and a fresh sign-in the portfolio is not activated again, so the balance
    // shows a dash.
    shows("— jUSD", "Activate your test wallet");
    assertFalse(app.active());
  }

  @Test public void guideWalksToExchangeOrMarkets() throws Exception {
    LearningActivity app = learning(false);
    app.learningAsset = 3; app.learningSide = "sell";
    click("Account"); click("Replay learning guide");
    click("Start quick guide"); shows("Review the quote"); click("Continue"); shows("You confirm the exchange"); click("Open Exchange");
    // Opening Exchange from the guide closes its dialog and resets the exchange form to its
    // defaults.
    assertEquals(1, windows().size());
    assertEquals("Agent", app.page);
    assertTrue(app.learningAsset == 0 && app.learningSide.equals("buy") && app.learningAmount.equals("10"));
    click("Account"); click("Replay learning guide"); click("Explore 12 markets");
    shows("Learn how prices move. Choose an asset.");
    click("Account"); click("Sign out"); click("Replay learning guide"); click("Start quick guide"); click("Continue"); click("Open Exchange");
    // When signed out, the guide's Exchange step goes to the Security page rather than Exchange.
    assertEquals("Security", app.page);
    click("Privacy & data");
    // The privacy button starts a browser intent with a fixed page address.
    assertEquals("https://learning-app.example/privacy.html", shadowOf(app).getNextStartedActivity().getDataString());
  }
}
