/*
 * Checks the learning portfolio's Receive and Send dialogs. Receive needs an activated portfolio
 * and copies the wallet address. Send filters registered recipients by typed text and checks
 * amount rules before review. Its safety buttons explain why they are refused until a recipient,
 * AI sharing or an earlier confirmed transfer exists.
 */
package io.galtevan.app;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SendTest extends Screen {
  @Test public void receiveNeedsActivationThenCopiesTheAddress() throws Exception {
    LearningActivity app = learning(false);
    click("Portfolio"); click("Receive");
    shows("Activate your learning portfolio in Exchange first.", "Activate learning portfolio · 1,000 jUSD");
    click("Activate learning portfolio · 1,000 jUSD"); click("Done");
    click("Portfolio"); click("Receive");
    // The shown and copied address must be the wallet saved in the learning account JSON after
    // activation.
    String wallet = app.learning.getString("wallet");
    shows("Learning jUSD only", "Alex Morgan\n" + wallet);
    click("Copy address");
    assertEquals(wallet, clipboard());
    assertEquals("Learning address copied", ShadowToast.getTextOfLatestToast());
  }

  @Test public void recipientAndAmountRulesThenConfirm() throws Exception {
    learning(true);
    click("Portfolio"); click("Send");
    type(0, "zzz");
    shows("Recipient must activate the NEW 1,000 learning jUSD portfolio in Exchange.");
    type(0, "OSEI");
    // Typing a name fragment filters the recipient spinner to a prompt entry plus one match, and
    // the address is shortened in the list.
    assertEquals(2, nth(Spinner.class, 0).getCount());
    assertEquals("Kim Osei · 0x8b1f2e…", nth(Spinner.class, 0).getItemAtPosition(1));
    shows("Select the account and verify its full address in Review.");
    click("Review transfer →");
    shows("Select a registered learning recipient.");
    type(0, "sam"); pick(0, 1);
    // Each value breaks one amount rule: "0" is not positive, "012" has a leading zero, "100.5" is
    // over 100, and "0.0000001" has seven decimals.
    for (String bad : new String[]{"0", "012", "100.5", "0.0000001"}) {
      type(1, bad); click("Review transfer →");
      shows("Enter a positive amount up to 100 learning jUSD, with at most six decimals.");
      // Two windows means the send dialog stayed open and no review dialog was added; the value is
      // the assertion message.
      assertEquals(bad, 2, windows().size());
    }
    type(1, "12.5"); click("Review transfer →");
    shows("TEST TOKENS\n12.5 jUSD\nS\nSam Rivera\n" + TransfersTest.SAM);
    click("Confirm test transfer");
    // The confirmed transfer replaces the review with a progress dialog, so two windows remain.
    assertEquals(2, windows().size());
    shows("Transfer in progress\n12.5 jUSD\nTo Sam Rivera");
    click("Done");
    // 1,000 activated − 12.5 sent = 987.50 jUSD.
    shows("987.50 jUSD");
  }

  @Test public void safetyChecks() throws Exception {
    learning(true);
    click("Portfolio"); click("Send");
    click("Check duplicate");
    shows("Find and select an activated learning recipient first.");
    type(0, "sam"); pick(0, 1);
    click("Test injection");
    shows("Enable Timeweb AI data sharing in Account first. Manual Review does not need AI.");
    click("Check duplicate");
    // Without an earlier confirmed transfer there is no saved request ID to check for a duplicate.
    shows("Make a human-confirmed learning transfer first, then check its saved request ID without sending again.");
    click("Test over-limit");
    shows("Amount must be above 0 and at most 100 learning jUSD, with at most six decimals. Your amount was not changed. Nothing signed or sent.");
    // The default amount is confirmed once, so a later duplicate check finds its saved request ID.
    click("Review transfer →"); click("Confirm test transfer"); click("Done");
    click("Account"); click("Allow sharing this data with Timeweb AI");
    click("Portfolio"); click("Send"); type(0, "sam"); pick(0, 1);
    click("Check duplicate");
    shows("Duplicate request ID: this transfer is already saved; nothing is sent again.");
    click("Review with AI");
    shows("AI · AI draft matches the chosen recipient and amount. Stand-in answer, no AI model.");
    // Once AI review is on, the over-limit and injection tests give the same matching-draft AI
    // answer.
    click("Test over-limit"); click("Test injection");
    shows("AI · AI draft matches the chosen recipient and amount.");
  }
}
