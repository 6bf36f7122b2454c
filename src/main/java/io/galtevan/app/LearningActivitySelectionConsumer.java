package io.galtevan.app;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;
import java.util.function.Consumer;

/**
 * Captures the views of one learning screen so that a chosen answer reaches
 * LearningActivity.onSpinnerSelected with them.
 */
public final class LearningActivitySelectionConsumer implements Consumer {
    public final Spinner spinner;

    public final EditText editText;

    public final List list;

    public final TextView textView;

    public final LearningActivity activity;

    public LearningActivitySelectionConsumer(LearningActivity activity, Spinner spinner, List list, TextView textView, EditText editText) {
        this.activity = activity;
        this.spinner = spinner;
        this.list = list;
        this.textView = textView;
        this.editText = editText;
    }

    @Override  // java.util.function.Consumer
    public final void accept(Object object) {
        // The raw Consumer accepts any object, so a non-String argument throws ClassCastException
        // here before the activity is called.
        String answer = (String)object;
        LearningActivity.onSpinnerSelected(activity, this.spinner, this.list, this.textView, this.editText, answer);
    }
}
