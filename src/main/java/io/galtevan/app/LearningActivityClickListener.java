package io.galtevan.app;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

/**
 * Binds one button's index and value, so a click forwards them to LearningActivity.onButtonClicked
 * together with the shared views and dialog.
 */
public final class LearningActivityClickListener implements View.OnClickListener {
    public final EditText editText;

    public final List list;

    public final Spinner spinner;

    public final String value;

    public final TextView textView;

    public final Dialog dialog;

    public final int index;

    public final LearningActivity activity;

    public LearningActivityClickListener(LearningActivity activity, TextView textView, Spinner spinner, List list, EditText editText, int index, String value, Dialog dialog) {
        this.activity = activity;
        this.textView = textView;
        this.spinner = spinner;
        this.list = list;
        this.editText = editText;
        this.index = index;
        this.value = value;
        this.dialog = dialog;
    }

    @Override  // android.view.View$OnClickListener
    public final void onClick(View view) {
        // Only the clicked view varies per call. Every other argument is fixed when the listener
        // is built, so buttons with different values need separate instances.
        LearningActivity.onButtonClicked(activity, this.textView, this.spinner, this.list, this.editText, this.index, this.value, this.dialog, view);
    }
}
