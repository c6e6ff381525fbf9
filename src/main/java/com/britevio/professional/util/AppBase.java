/*
 * Offers typed shortcuts over findViewById: a fragment passes its root view, an activity passes
 * null, and every getter goes through the one lookup below.
 */
package com.britevio.professional.util;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * Looks views up in the given root view, or in the activity when the root is null.
 */
public class AppBase {

    private final Activity activity;
    private final View view;

    public AppBase(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    private View find(int id) {
        // With a null root the activity is searched, so at least one of the two must be non-null.
        return view != null ? view.findViewById(id) : activity.findViewById(id);
    }

    public TextView getTextView(int id) {
        // The cast throws ClassCastException when the id names another widget type; an unknown id
        // gives null.
        return (TextView) find(id);
    }

    public TextView getBoldTextView(int id) {
        TextView textView = getTextView(id);
        // An unknown id throws NullPointerException here, because the view is used before it is
        // returned.
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        return textView;
    }

    public EditText getEditText(int id) {
        return (EditText) find(id);
    }

    public Button getButton(int id) {
        return (Button) find(id);
    }

    public CheckBox getCheckBox(int id) {
        return (CheckBox) find(id);
    }

    public RadioButton getRadioButton(int id) {
        return (RadioButton) find(id);
    }
}
