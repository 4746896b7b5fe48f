/*
 * Checks that ColumnGridLayoutManager takes its span count from its RecyclerView's width only
 * while the column_adjust preference is on, and that it waits for a layout while the width is
 * still zero. attach writes the preference first, then builds the manager asking for 3 columns,
 * lays out the RecyclerView at a given width, and puts it in a FrameLayout of the activity at 1600
 * by 800.
 */
package com.velvino.lguandrarsptioffln;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The screen is 1080 pixels wide, as in the worked example of calculateSpanCount. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class ColumnGridLayoutManagerTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private ColumnGridLayoutManager attach(boolean adjust, int laidOutWidth) {
        // commit writes at once, so the preference is in place before the manager is built and
        // attached.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("column_adjust", adjust).commit();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(manager);
        // This width is what the manager sees before the parent lays the view out again at 1600.
        recyclerView.layout(0, 0, laidOutWidth, 100);
        FrameLayout root = new FrameLayout(activity);
        root.addView(recyclerView, new FrameLayout.LayoutParams(1600, 800));
        activity.setContentView(root);
        return manager;
    }

    @Test
    public void adjustsSpanCountToScreenWidthWhenEnabled() {
        ColumnGridLayoutManager manager = attach(true, 1600);
        // Asked for 3 columns at a width of 1600, the manager is expected to use 4.
        assertEquals(4, manager.getSpanCount());
        // Attached again, as on a page switch, it starts again from the 3 asked for.
        RecyclerView recyclerView = manager.recyclerRef.get();
        FrameLayout root = (FrameLayout) recyclerView.getParent();
        root.removeView(recyclerView);
        root.addView(recyclerView, new FrameLayout.LayoutParams(1600, 800));
        // Attaching again must end at 4 again, not recompute from the 4 already in use.
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void keepsSpanCountWhenDisabled() {
        ColumnGridLayoutManager manager = attach(false, 1600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void waitsForLayoutWhenRecyclerViewHasNoWidthYet() {
        // The first pass sees zero width and keeps the 3 asked for, until the looper runs the
        // pending layout.
        ColumnGridLayoutManager manager = attach(true, 0);
        assertEquals(3, manager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, manager.getSpanCount());
    }
}
