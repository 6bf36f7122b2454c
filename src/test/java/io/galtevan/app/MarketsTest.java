/*
 * Checks market data in both activities against the test backend's quote snapshot. A refresh that
 * fails, or any single invalid quote, clears all prices and shows "Unavailable" rather than
 * keeping old values. Paper trade previews apply the spread, slippage and fee factors to a $100
 * order. The learning markets page adds search and a chart whose slider range depends on the
 * chosen interval.
 */
package io.galtevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import org.junit.Test;

public class MarketsTest extends Screen {
  @Test public void exploreOpensHomeWithTheMarketWatch() throws Exception {
    start(MainActivity.class);
    click("Explore public demo");
    shows("Market watch\nBitcoin  ·  $50,000.00\nEthereum  ·  $3,000.00");
    shows("Uniswap  ·  $8.00\nCoinbase Exchange · reference snapshot");
  }

  @Test public void marketsShowTwelvePricesAndRefreshFailsClosed() throws Exception {
    start(MainActivity.class);
    click("Explore public demo"); click("Markets");
    // Each listed price contains the separator followed by "$", so twelve markets split the screen
    // text into thirteen pieces.
    assertEquals(12, screen().split("  ·  \\$").length - 1);
    backend.stop();
    click("Refresh source quotes");
    shows("Bitcoin  ·  Unavailable");
    shows("Market data unavailable. Refresh to retry.");
    // A failed refresh empties both price maps and keeps no earlier snapshot.
    assertTrue(activity.prices.isEmpty() && activity.details.isEmpty());
  }

  @Test public void oneBadQuoteRejectsTheWholeSnapshot() throws Exception {
    // A zero price on the fourth market makes the whole snapshot unavailable, even for Bitcoin,
    // which is listed first.
    start(MainActivity.class, data -> data.getJSONArray("markets").getJSONObject(3).put("price", 0));
    click("Explore public demo");
    shows("Bitcoin  ·  Unavailable");
    shows("Market data unavailable. Refresh to retry.");
    stopBackend();
    // A wrong pair on the first entry also rejects the snapshot, so Ethereum, whose own quote is
    // valid, shows Unavailable.
    start(MainActivity.class, data -> data.getJSONArray("markets").getJSONObject(0).put("pair", "BTC-EUR"));
    click("Explore public demo");
    shows("Ethereum  ·  Unavailable");
  }

  @Test public void paperTradePreviewsBuyAndSell() throws Exception {
    start(MainActivity.class);
    click("Explore public demo"); click("Paper trade");
    shows("Last trade: $50,000.00\n24h change: +2.35%\n24h low / high: $48,500.00 / $50,800.00\nBest bid / ask: $49,990.00 / $50,010.00\nSpread: 0.040%\n24h volume: 12850.50 BTC");
    click("Preview paper trade");
    // buy: price = 50,010 × 1.005 = 50,260.05; qty = 100 × 0.999 / price
    shows("Paper buy\nQuantity: 0.00198766 BTC\nAssumed execution: $50260.05\nTotal cost: $100.00\nValue at −5% / +5%: $94.41 / $104.35");
    // Position 1 in both spinners gives an ETH sell. The assistance comment below implies 2,999.50
    // × 0.995 ≈ 2,984.50 assumed execution and 100 × 0.995 × 0.999 ≈ 99.40 net proceeds.
    pick(0, 1); pick(1, 1);
    click("Preview paper trade");
    // sell ETH: qty = 100 / 2,999.50; proceeds = qty × 2,999.50 × 0.995 × 0.999
    shows("Paper sell\nQuantity: 0.03333889 ETH\nAssumed execution: $2984.50\nNet proceeds: $99.40");
  }

  @Test public void paperTradeRefusesBadSizeAndStaleQuote() throws Exception {
    // An age of 200 on the Bitcoin quote makes it stale, so no preview is computed.
    start(MainActivity.class, data -> data.getJSONArray("markets").getJSONObject(0).put("age", 200));
    click("Explore public demo"); click("Paper trade");
    click("Preview paper trade");
    shows("Quote is stale. Refresh Markets.");
    // With size "0" the preview is refused as not positive.
    pick(1, 1); type(0, "0");
    click("Preview paper trade");
    shows("Load quotes and enter a positive size.");
  }

  @Test public void learningMarketsSearchAndChart() throws Exception {
    start(LearningActivity.class);
    click("Markets");
    shows("Bitcoin\nBTC\n$50,000.00\n+2.35% · 24h");
    type(0, "coin"); nth(android.widget.EditText.class, 0).onEditorAction(0); settle();
    shows("Bitcoin\nBTC", "Dogecoin\nDOGE", "Bitcoin Cash\nBCH");
    assertFalse(screen().contains("Ethereum\nETH"));
    click("Bitcoin");
    shows("BTC-USD · reference price\n$50,000.00");
    SeekBar slider = nth(SeekBar.class, 0);
    // The default chart interval gives the slider a maximum of 15; switching to 1H gives 12. The
    // slider is looked up again because the chart view is rebuilt.
    assertEquals(15, slider.getMax());
    click("1H");
    slider = nth(SeekBar.class, 0);
    assertEquals(12, slider.getMax());
    slider.setProgress(0);
    shows("$49,020.00 · ");
    click("Practice exchange");
    shows("Exchange\nPractice swapping on-chain test tokens.", "BTC\n$50,000.00");
  }
}
