/*
 * A CheckBoxPreference that lets its title wrap onto several lines.
 */
package com.fennora.lagudjtrukoleng2020offline;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Checkbox preference whose title may span several lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    /**
     * All four constructors pass their arguments straight to CheckBoxPreference.
     */
    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // Wrapping is turned on after the base class binds the row, so the base binding does not
        // undo it.
        super.onBindViewHolder(holder);
        TextView v = (TextView) holder.findViewById(android.R.id.title);
        // The null check lets the preference work with a layout that has no android.R.id.title
        // view.
        if (v != null) v.setSingleLine(false);
    }
}
