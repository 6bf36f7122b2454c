package io.galtevan.app;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Captures the views of the Send sheet so that a safety check's mode ("normal", "injection",
 * "overlimit" or "replay") reaches LearningActivity.onSafetyCheck with the selected recipient.
 */
public final class LearningActivitySelectionConsumer implements Consumer<String> {
    public final Spinner recipientList;

    public final EditText amount;

    public final List<JSONObject> matchedPeers;

    public final TextView safety;

    public final LearningActivity activity;

    public LearningActivitySelectionConsumer(LearningActivity activity, Spinner recipientList, List<JSONObject> matchedPeers, TextView safety, EditText amount) {
        this.activity = activity;
        this.recipientList = recipientList;
        this.matchedPeers = matchedPeers;
        this.safety = safety;
        this.amount = amount;
    }

    @Override  // java.util.function.Consumer
    public final void accept(String mode) {
        LearningActivity.onSafetyCheck(activity, this.recipientList, this.matchedPeers, this.safety, this.amount, mode);
    }
}
