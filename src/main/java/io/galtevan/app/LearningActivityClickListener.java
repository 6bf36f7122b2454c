package io.galtevan.app;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

/**
 * The Send sheet's "Review transfer →" listener: binds the sheet's views, the connection version
 * and token it was opened with, and the sheet itself, so a click forwards them to
 * LearningActivity.onReviewTransferClicked.
 */
public final class LearningActivityClickListener implements View.OnClickListener {
    public final EditText amount;

    public final List<JSONObject> matchedPeers;

    public final Spinner recipientList;

    public final String token;

    public final TextView safety;

    public final Dialog dialog;

    public final int version;

    public final LearningActivity activity;

    public LearningActivityClickListener(LearningActivity activity, TextView safety, Spinner recipientList, List<JSONObject> matchedPeers, EditText amount, int version, String token, Dialog dialog) {
        this.activity = activity;
        this.safety = safety;
        this.recipientList = recipientList;
        this.matchedPeers = matchedPeers;
        this.amount = amount;
        this.version = version;
        this.token = token;
        this.dialog = dialog;
    }

    @Override  // android.view.View$OnClickListener
    public final void onClick(View view) {
        // Only the clicked view varies per call. Every other argument is fixed when the listener
        // is built, so buttons with different values need separate instances.
        LearningActivity.onReviewTransferClicked(activity, this.safety, this.recipientList, this.matchedPeers, this.amount, this.version, this.token, this.dialog, view);
    }
}
