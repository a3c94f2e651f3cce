/*
 * Checks two UI parts under Robolectric: the span count that ColumnGridLayoutManager settles on in
 * portrait and landscape after its view is detached and attached again, and whether
 * CustomCheckboxPreference lets a long title wrap onto several lines once bound.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Eagle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UiPartsTest {

    private int columnsAfterLayout() {
        // A new activity on each call picks up whatever qualifiers are set at that moment.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        activity.setContentView(view);
        // Idling the main looper lets the pending layout pass run before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Detached and attached again, the grid keeps the count it chose.
        activity.setContentView(new View(activity));
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    public void gridKeepsItsColumnsInPortraitAndAddsSomeInLandscape() {
        // In portrait the grid keeps the 3 columns it was given; in landscape it settles on 4.
        assertEquals(3, columnsAfterLayout());
        RuntimeEnvironment.setQualifiers("land");
        assertEquals(4, columnsAfterLayout());
    }

    @Test
    public void checkboxPreferenceShowsALongTitleOnSeveralLines() {
        // The overlay theme supplies the preference attributes that the preference layouts need in
        // order to inflate.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Play the eagle's call when a message arrives, even while the phone is silent");
        ViewGroup parent = new FrameLayout(context);
        View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), parent, false);
        // The widget is inflated into widget_frame by hand, since no preference screen is present
        // to do it.
        LayoutInflater.from(context).inflate(preference.getWidgetLayoutResource(),
                (ViewGroup) view.findViewById(android.R.id.widget_frame));
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        // After binding, the title must allow several lines instead of being cut to one.
        assertFalse(((TextView) view.findViewById(android.R.id.title)).isSingleLine());
    }
}
