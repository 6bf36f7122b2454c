/*
 * Drives the in-app assistant through MainActivity on the test backend and checks what each prompt
 * chip produces. Chat answers attach a quote card, a limits card with a progress bar, or a
 * transfer draft that Review copies into the agent form. A refused request keeps its question so
 * it can be resent. The last test calls the context methods directly to check how much history
 * goes out with a question.
 */
package io.galtevan.app;

import static org.junit.Assert.assertEquals;

import android.widget.ProgressBar;

import org.json.JSONArray;
import org.junit.Test;

public class AssistantTest extends Screen {
  /**
   * Reaches the assistant while signed out first, so the "connect first" notice must appear. It
   * then signs in through the assistant's own connect button and reopens the tab. A non-null edit
   * changes the backend data before start.
   */
  void connect(Edit data) throws Exception {
    start(MainActivity.class, data);
    click("Explore public demo"); click("Assistant");
    click("Ask assistant");
    shows("Connect read-only assistant access first.");
    signIn("Connect read-only assistant");
    click("Assistant");
  }

  @Test public void quoteLimitsAndDraftCards() throws Exception {
    connect(null);
    click("Explain BTC price"); click("Ask assistant");
    shows("You\nExplain the current BTC-USD market snapshot.", "AI · GalteVan assistant\nStand-in answer, no AI model. Attached: BTC-USD reference quote.", "BTC-USD · reference snapshot\n$50,000.00\n24h change: 2.35%");
    click("Explain my limits"); click("Ask assistant");
    shows("Balance: 0.00000 jUSD\nAllowance: 0.00000 jUSD\nTransfers left: 0");
    // The limits answer must include at least one progress bar in the topmost window; nth throws
    // if none is found.
    nth(ProgressBar.class, 0);
    // The chip fills the input with a draft request, and the recipient sentence is appended to
    // that text rather than replacing it.
    click("Prepare transfer"); type(0, activity.assistantInput + " Recipient: " + TransfersTest.SAM + "."); click("Ask assistant");
    shows("Unapproved draft · not sent\n" + TransfersTest.SAM + "\n1 jUSD · Ethereum Sepolia");
    click("Review this draft");
    shows("GalteVan  /  Agent", "Recipient: " + TransfersTest.SAM);
    assertEquals("1", activity.judgeAmount);
  }

  @Test public void aRefusedQuestionCanBeAskedAgain() throws Exception {
    // Setting the daily action count to zero in the backend data makes every assistant request
    // fail with the allowance message.
    connect(data -> data.put("assistantDailyActions", 0));
    click("Explain BTC price"); click("Ask assistant");
    shows("System · AI request failed\nNo answer received. Daily AI allowance used. Try again tomorrow. No payment or permission was changed.");
    click("Try this question again");
    assertEquals("Explain the current BTC-USD market snapshot.", activity.assistantInput);
  }

  @Test public void historyKeepsTheLastFourTurnsCut() throws Exception {
    start(MainActivity.class);
    // Each call records one question and one 500-character answer, so three calls give six
    // messages.
    for (int i = 0; i < 3; i++) activity.recordAssistantContext("question " + i, "x".repeat(500));
    JSONArray sent = activity.assistantContext();
    // Only the last four messages are kept, so the oldest kept is the second question, and the
    // last answer is cut from 500 to 450 characters.
    assertEquals(4, sent.length());
    assertEquals("question 1", sent.getJSONObject(0).getString("content"));
    assertEquals(450, sent.getJSONObject(3).getString("content").length());
  }
}
