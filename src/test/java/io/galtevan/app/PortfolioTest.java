/*
 * Follows a learning portfolio through activation, a buy, a sell, activity, receipt verification
 * and refresh. It also checks how operation status checks behave around sign-out and unknown
 * states. Status is polled on demand with "Check status" or after a delay on the main looper. A
 * check whose answer arrives after sign-out must not block the next operation's check.
 */
package io.galtevan.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;

public class PortfolioTest extends Screen {
  @Test public void activateBuySellAndVerify() throws Exception {
    learning(false);
    click("Portfolio");
    shows("Activate your test wallet", "Activate a separate learning portfolio in Exchange.");
    click("Exchange"); click("Review exchange");
    shows("Sign in and activate a learning portfolio first.");
    click("Activate learning portfolio · 1,000 jUSD");
    shows("Activation in progress", "Learning portfolio");
    click("Check status");
    shows("Activation complete\n1,000 jUSD");
    click("Done");
    // The default buy is 10 jUSD at the 50,010 ask, so the first quote shows 10 / 50,010 ≈
    // 0.00019996 demoBTC.
    shows("0.00019996", "View detailed chart\n24h · 5-minute candles · Coinbase Exchange");
    click("Review exchange");
    shows("You pay\n10 jUSD\n↓  You receive\n0.00019996 demoBTC", "Reference rate: 50010 USD");
    click("Confirm exchange");
    shows("Exchange in progress\n10 jUSD\nBuying demoBTC");
    // The result after Confirm arrives only after five seconds of main-looper time pass, and
    // settle then runs that check.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); settle();
    shows("Exchange complete");
    click("Done"); click("Sell");
    shows("5.00");
    click("Review exchange"); click("Confirm exchange"); click("Check status");
    shows("Exchange complete\n0.0001 demoBTC\nSelling demoBTC");
    click("Done"); click("Portfolio");
    // 1,000 − 10 paid + 5 received gives 995.00 jUSD; 0.00019996 − 0.0001 = 0.00009996 demoBTC
    // shown to six decimals as 0.000100.
    shows("LEARNING PORTFOLIO\n995.00 jUSD", "demoBTC\nBTC · Test token\n0.000100\nNo monetary value");
    click("Activity · payments and swaps");
    shows("Sold demoBTC · confirmed", "Bought demoBTC · confirmed", "Portfolio activated · confirmed");
    click("Verify receipt"); click("×");
    shows("Exact transaction verified.");
    click("Refresh portfolio");
    shows("995.00 jUSD");
  }

  @Test public void aCheckDroppedBySignOutLeavesTheNextOperationCheckable() throws Exception {
    learning(false);
    click("Exchange"); click("Activate learning portfolio · 1,000 jUSD");
    // press and awaitWorker let the status request finish, but its answer stays queued on the main
    // looper while Done, Account and Sign out are tapped.
    press("Check status"); awaitWorker();
    press("Done"); press("Account"); press("Sign out"); settle();
    signIn("Sign in / create account");
    click("Exchange"); click("Review exchange"); click("Confirm exchange"); click("Check status");
    shows("Exchange complete");
  }

  @Test public void anUnknownStateOrMissingOperationStaysUncertain() throws Exception {
    LearningActivity app = learning(true);
    // A phase name the app does not know maps to "uncertain".
    assertEquals("uncertain", app.recordedOperationPhase("settled"));
    // An operation ID the backend never saved must leave the status unconfirmed rather than failed
    // or complete.
    app.opId = "not-saved"; app.opPhase = "pending";
    click("View operation"); click("Check status");
    shows("Status not confirmed", "No saved result found yet. Check again before creating another request.");
  }
}
