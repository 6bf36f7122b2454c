/*
 * Gives each UI test a running test backend and a Robolectric activity, then drives it by visible
 * text. start launches the backend from the shared JSON file or from an edited copy. settle and
 * awaitWorker move work between the activity's worker pool and the main looper. windows lists open
 * dialogs above the activity, so that screen, click, press and nth see the topmost content first.
 * The After hook stops the backend after each test.
 */
package io.galtevan.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import io.galtevan.stub.Backend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Shared test helper: starts the app.example stand-in and an activity, then reads and drives its screen as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class Screen {
  /**
   * Set by start and replaced on every call; tests that restart the backend assign a new one to
   * backend so that stopBackend stops it.
   */
  Backend backend; ActivityController<? extends MainActivity> controller; MainActivity activity;

  /** Starts the stand-in on stubs/backend-data.json, or on a copy that the test edits, and then the activity. */
  interface Edit { void apply(JSONObject data) throws Exception; }
  <T extends MainActivity> T start(Class<T> type, Edit edit) throws Exception {
    Path file = Paths.get("stubs/backend-data.json");
    // An edit works on a parsed copy written to a new temp file under target, so the shared data
    // file is never changed.
    if (edit != null) { JSONObject data = new JSONObject(Files.readString(file)); edit.apply(data); file = Files.createTempFile(Paths.get("target"), "data", ".json"); Files.writeString(file, data.toString()); }
    // setup runs the activity through create, start and resume before settle lets its first
    // requests finish.
    backend = Backend.start(file); controller = Robolectric.buildActivity(type).setup(); activity = controller.get(); settle();
    return type.cast(activity);
  }
  <T extends MainActivity> T start(Class<T> type) throws Exception { return start(type, null); }

  /**
   * Also called directly by tests that start a second backend within one test.
   */
  @After public void stopBackend() { if (backend != null) backend.stop(); }

  /** Lets the worker's network calls and the main looper's answers run until both are quiet. */
  void settle() throws Exception { for (int i = 0; i < 6; i++) { awaitWorker(); shadowOf(Looper.getMainLooper()).idle(); } }
  /** Waits for the worker's queued calls only; their answers stay queued on the main looper. */
  void awaitWorker() throws Exception { activity.pool.submit(() -> { }).get(30, TimeUnit.SECONDS); }

  /** The shown windows, topmost first. */
  List<View> windows() {
    List<View> out = new ArrayList<>(); List<Dialog> dialogs = ShadowDialog.getShownDialogs();
    // Dialogs are walked newest first and only those still showing are kept; the activity's own
    // window is always last.
    for (int i = dialogs.size() - 1; i >= 0; i--) if (dialogs.get(i).isShowing()) out.add(dialogs.get(i).getWindow().getDecorView());
    out.add(activity.getWindow().getDecorView()); return out;
  }
  /**
   * Collects views depth-first, parent before children, and skips any hidden view together with
   * its whole subtree.
   */
  static void views(View v, List<View> out) { if (v.getVisibility() != View.VISIBLE) return; out.add(v); if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out); }
  /**
   * Only the topmost window's views, so nth ignores fields behind an open dialog.
   */
  List<View> top() { List<View> out = new ArrayList<>(); views(windows().get(0), out); return out; }

  /** Every text shown, topmost window first. */
  String screen() { StringBuilder out = new StringBuilder(); for (View w : windows()) { List<View> all = new ArrayList<>(); views(w, all); for (View v : all) if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n'); } return out.toString(); }

  void shows(String... texts) { String shown = screen(); for (String t : texts) if (!shown.contains(t)) throw new AssertionError("Missing \"" + t + "\" on screen:\n" + shown); }

  /** Clicks the view labelled so (its text or description, or a text starting so) in the topmost window that has one. */
  void click(String label) throws Exception { press(label); settle(); }
  /** The same click without waiting, for a tap made while a request is still in flight. */
  void press(String label) {
    // Exact matches are tried across all windows before any prefix match, so a label never clicks
    // a longer text when an exact one exists lower down.
    for (boolean exact : new boolean[]{true, false}) for (View w : windows()) { List<View> all = new ArrayList<>(); views(w, all); for (View v : all) {
      // Views that are not TextViews match only by content description.
      String text = v instanceof TextView ? ((TextView) v).getText().toString() : "", description = v.getContentDescription() == null ? "" : v.getContentDescription().toString();
      // Text inside a row is often not clickable itself, so the tap goes to the nearest clickable
      // ancestor; if none is found, the topmost parent gets performClick.
      if (exact ? text.equals(label) || description.equals(label) : text.startsWith(label)) { while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent(); v.performClick(); return; }
    } }
    throw new AssertionError("No \"" + label + "\" on screen:\n" + screen());
  }
  <V extends View> V nth(Class<V> type, int n) { int seen = 0; for (View v : top()) if (type.isInstance(v) && seen++ == n) return type.cast(v); throw new AssertionError("No " + type.getSimpleName() + " " + n); }
  /**
   * Indexes count EditTexts in the topmost window only, and settle lets text watchers' requests
   * finish.
   */
  void type(int field, String text) throws Exception { nth(EditText.class, field).setText(text); settle(); }
  void pick(int spinner, int position) throws Exception { nth(Spinner.class, spinner).setSelection(position); settle(); }
  String clipboard() { return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString(); }
  /**
   * Pausing and resuming the activity is how tests act out the return from the browser after
   * sign-in.
   */
  void resume() throws Exception { controller.pause().resume(); settle(); }
  /** Signs in as a user does: the sign-in button, then the return from the browser. */
  void signIn(String button) throws Exception { click(button); resume(); }
  /** Starts LearningActivity signed in, past the first-run guide, and with the portfolio activated if asked. */
  LearningActivity learning(boolean activate) throws Exception {
    LearningActivity app = start(LearningActivity.class);
    // "Skip all" dismisses the first-run guide that opens after sign-in.
    signIn("Sign in to start"); click("Skip all");
    if (activate) { click("Exchange"); click("Activate learning portfolio · 1,000 jUSD"); click("Done"); }
    return app;
  }
}
