/*
 * Checkbox preference that, after the normal bind, turns off single-line mode on the view with the
 * framework title id.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Eagle;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * This custom subclass of android.support.v7.preference.CheckBoxPreference ensures that multiple
 * lines of text are allowed for the title.
 */
public class CustomCheckboxPreference extends android.support.v7.preference.CheckBoxPreference {

    /**
     * Each constructor forwards its arguments unchanged, so every superclass creation form stays
     * available.
     */
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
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
        // The superclass binds first, so the title view already exists and is filled before its
        // line mode is changed.
        super.onBindViewHolder(holder);
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        // A layout without a view of this id yields null, and the title is then left exactly as
        // the superclass bound it.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
