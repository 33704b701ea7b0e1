/*
 * Checks MainActivity's dashboard: the grid shows one tile per entry of the activity_000_classes
 * array and a tap starts that class, the share item opens a chooser around a plain-text send, a
 * wide landscape screen gets three columns that survive reattaching, the grid drops its adapter
 * when detached, and Glide was built with the app's decode format.
 */
package com.evvelia.diamond.yope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private MainActivity start() {
        return Robolectric.setupActivity(MainActivity.class);
    }

    private RecyclerView grid(MainActivity activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measuring with 0 specs and laying out at 720 by 1280 makes the RecyclerView create its
        // child views; without a layout pass getChildAt(0) returns null.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 720, 1280);
        return recycler;
    }

    @Test
    public void listsTheScreensAndATapOpensOne() {
        MainActivity activity = start();
        RecyclerView recycler = grid(activity);
        String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(classes.length, recycler.getAdapter().getItemCount());
        TextView tile = (TextView) recycler.getChildAt(0).findViewById(R.id.title_text);
        assertEquals(activity.getString(R.string.Htmlarchive_1586958895_d2920ef895_activity_title), tile.getText().toString());
        recycler.getChildAt(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // Array entries are class names relative to the app package, so the started component is
        // the package, a dot, then the entry.
        assertEquals(activity.getPackageName() + "." + classes[0], opened.getComponent().getClassName());
    }

    @Test
    public void shareStartsTheChooser() {
        MainActivity activity = start();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void aWideScreenGetsMoreColumns() {
        MainActivity activity = start();
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1280, 700);
        // Fired by hand so the column count is settled before it is read.
        recycler.getViewTreeObserver().dispatchOnGlobalLayout();
        // Three columns are expected at the 1280dp width set by this test's qualifiers.
        assertEquals(3, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        ViewGroup parent = (ViewGroup) recycler.getParent();
        // Removing and re-adding the grid must keep the three columns rather than reset them.
        parent.removeView(recycler);
        parent.addView(recycler);
        assertEquals(3, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
    }

    @Test
    public void theGridDropsItsAdapterWhenDetached() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        // Once removed from its parent, the grid is expected to hold no adapter.
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideAppliesTheModule() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is private in Glide, so it is read by reflection; the test depends on that
        // field name in the Glide in use.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
