/*
 * Covers the learning app's "Explain · AI" buttons and the assistant's draft copying in
 * LearningActivity. Explanations are refused until AI sharing is switched on in Account, and they
 * then show saved app facts before the AI text. That holds for the portfolio, an exchange review,
 * a transfer review and an activity status. Assistant drafts for an exchange or a transfer reset
 * or fill the learning form state before review.
 */
package io.galtevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;

public class ExplainTest extends Screen {
  @Test public void explanationsNeedAiSharingThenShowTheSavedFacts() throws Exception {
    LearningActivity app = learning(false);
    click("Portfolio"); click("Explain my next step · AI");
    shows("Enable Timeweb AI sharing in Account before asking for an explanation.");
    // Without consent the explain button moves the app to the Security page, where the sharing
    // switch lives.
    assertEquals("Security", app.page);
    click("Allow sharing this data with Timeweb AI");
    click("Portfolio"); click("Explain my next step · AI");
    shows("APP DATA · NOT AI\nLearning portfolio: not activated", "AI · explanation\nStand-in answer, no AI model. Attached: the saved facts of your selection.");
    // Activating the portfolio first gives the exchange review a quote and the transfer review an
    // available balance to explain.
    click("×"); click("Exchange"); click("Activate learning portfolio · 1,000 jUSD"); click("Done");
    click("Review exchange"); click("Explain this review · AI");
    // The quote is 10 jUSD at the 50,010 ask: 10 / 50,010 ≈ 0.00019996 demoBTC.
    shows("Quote: buy demoBTC with 10 jUSD\nReceive: 0.00019996 demoBTC at 50010 USD");
    click("×"); click("×"); click("Portfolio"); click("Send"); type(0, "sam"); pick(0, 1);
    click("Review transfer →"); click("Explain this review · AI");
    shows("Recipient: Sam Rivera · " + TransfersTest.SAM + "\nAmount: 1 jUSD\nAvailable: 1000 jUSD");
    click("×"); click("×"); click("×"); click("Activity · payments and swaps"); click("Explain status · AI");
    shows("Operation: activate · confirmed\nSaved: ");
  }

  @Test public void learningAssistantCopiesExchangeAndTransferDrafts() throws Exception {
    LearningActivity app = start(LearningActivity.class);
    click("Assistant"); signIn("Connect learning app"); click("Skip all");
    // The asset, side and amount are set to non-default values first, so the check below proves
    // the exchange draft resets them.
    app.learningAsset = 5; app.learningSide = "sell"; app.learningAmount = "3";
    click("Assistant"); click("My first exchange"); click("Ask assistant");
    click("Review exchange draft");
    shows("Unapproved draft copied. Review a fresh quote before confirming.");
    // Copying the exchange draft goes to the Agent page and restores the default form: asset 0,
    // buy, 10.
    assertTrue(app.page.equals("Agent") && app.learningAsset == 0 && app.learningSide.equals("buy") && app.learningAmount.equals("10"));
    click("Activate learning portfolio · 1,000 jUSD"); click("Done");
    click("Assistant"); type(0, "Prepare a transfer draft of 2.5 jUSD to " + TransfersTest.SAM + "."); click("Ask assistant");
    click("Review this draft");
    // The transfer draft selects the matching recipient at spinner position 1 and copies 2.5 into
    // the amount field.
    assertEquals(1, nth(Spinner.class, 0).getSelectedItemPosition());
    assertEquals("2.5", nth(EditText.class, 1).getText().toString());
  }
}
