/*
 * Tests the grid layout manager's span count under Robolectric screen-size qualifiers. The helper
 * puts a RecyclerView three screens wide into an activity, reads the span count, runs the main
 * looper so that layout happens, and reads it again. On a large screen the count is expected to
 * grow from 2 to 6; on a normal screen it stays 2.
 */
package com.elrizo.RaftaarSongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The grid's column count adapts to the RecyclerView's width. */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Lays out a grid of at least two columns three screens wide; returns its span count before and after layout. */
    private static int[] spanCounts() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int screenWidth = DisplayUtils.getScreenWidth(activity);
        final RecyclerView recyclerView = new RecyclerView(activity);
        // The 2 is the minimum column count that the normal-screen test expects to keep.
        final ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        final FrameLayout frame = new FrameLayout(activity);
        // Three screen widths, with columns of about half a screen, gives 3 / 0.5 = 6 columns.
        frame.addView(recyclerView, new FrameLayout.LayoutParams(3 * screenWidth, FrameLayout.LayoutParams.MATCH_PARENT));

        activity.setContentView(frame);
        // This is read before the looper is idled, while no layout pass has run yet.
        final int beforeLayout = layoutManager.getSpanCount();
        shadowOf(Looper.getMainLooper()).idle();
        return new int[] { beforeLayout, layoutManager.getSpanCount() };
    }

    @Test
    @Config(qualifiers = "large")
    public void onALargeScreenAWideViewGetsColumnsOfAboutHalfTheScreen() {
        final int[] counts = spanCounts();
        assertEquals(2, counts[0]);
        assertEquals(6, counts[1]);
    }

    @Test
    @Config(qualifiers = "normal")
    public void onANormalScreenTheMinimumStays() {
        assertEquals(2, spanCounts()[1]);
    }
}
