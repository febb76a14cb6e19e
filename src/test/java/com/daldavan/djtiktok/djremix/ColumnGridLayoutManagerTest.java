/*
 * Checks how ColumnGridLayoutManager picks its span count for a RecyclerView of a given pixel
 * width. On a tablet configuration the count follows the view's width, and on a phone it stays at
 * the desired count. A manager attached before any layout still ends with the width-based count,
 * also after each detach and reattach. The mdpi qualifier makes one dp one pixel, so the widths in
 * dp and px match.
 */
package com.daldavan.djtiktok.djremix;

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

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The height is fixed at 500. Idling the main looper runs the measure and layout pass, so the
     * view has its width before it is returned.
     */
    private RecyclerView addRecyclerView(int width, ColumnGridLayoutManager layoutManager) {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        RecyclerView recyclerView = new RecyclerView(activity);
        if (layoutManager != null) {
            recyclerView.setLayoutManager(layoutManager);
        }
        root.addView(recyclerView, new FrameLayout.LayoutParams(width, 500));
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView;
    }

    private int spanCountOnLaidOutView(int width) {
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        // Here the manager is set after the view is already laid out, unlike the last test, which
        // attaches it before the first layout.
        addRecyclerView(width, null).setLayoutManager(layoutManager);
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw600dp-w1200dp-h800dp-mdpi")
    public void tabletColumnsFollowTheScreenWidth() {
        // 1200 px screen, 3 desired columns: 400 px each. 1600 px: 4 columns of 400 px.
        assertEquals(4, spanCountOnLaidOutView(1600));
        assertEquals(3, spanCountOnLaidOutView(1200));
    }

    @Test
    @Config(qualifiers = "sw360dp-w360dp-h640dp-mdpi")
    public void phoneKeepsTheDesiredCount() {
        // A smallest width of 360 dp is not a tablet, so the 1600 px width does not change the
        // count.
        assertEquals(3, spanCountOnLaidOutView(1600));
    }

    @Test
    @Config(qualifiers = "sw600dp-w1200dp-h800dp-mdpi")
    public void viewWithNoWidthYetGetsItsCountAfterTheFirstLayout() {
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        RecyclerView recyclerView = addRecyclerView(1600, layoutManager);
        assertEquals(4, layoutManager.getSpanCount());
        // Detached and attached again, it counts from the desired 3 each time.
        for (int i = 0; i < 2; i++) {
            FrameLayout root = (FrameLayout) recyclerView.getParent();
            root.removeView(recyclerView);
            root.addView(recyclerView, new FrameLayout.LayoutParams(1600, 500));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(4, layoutManager.getSpanCount());
        }
    }
}
