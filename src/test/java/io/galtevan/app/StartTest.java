/*
 * Checks that each activity opens on its expected first screen with the test backend running.
 */
package io.galtevan.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends Screen {
  @Test public void mainActivityOpensOnTheWelcomeScreen() throws Exception {
    start(MainActivity.class);
    shows("Your agent.\nYour limits.\nExplore markets and paper trades.");
    shows("Sign in / create account");
  }

  @Test public void learningActivityOpensOnThePortfolio() throws Exception {
    start(LearningActivity.class);
    shows("LEARNING PORTFOLIO\n— jUSD");
    shows("Your first learning transaction");
  }
}
