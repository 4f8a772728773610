/*
 * Checks two RecyclerView helpers inside a Robolectric activity. ColumnGridLayoutManager may raise
 * the grid's span count to fit the available width, and DetachingRecyclerView drops its adapter
 * when it is removed from its parent. A 20-item adapter of plain Views gives the grid enough
 * children to lay out.
 */
package com.raltemex.sholawatbanjarimqoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class RecyclerViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static final class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 20;
        }
    }

    /**
     * Builds a new grid set to 3 columns and makes it the activity's content. It then idles the
     * main looper so that layout runs before the span count is read.
     */
    private int spanCountAfterLayout() {
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        recyclerView.setAdapter(new Adapter());
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        return ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    public void gridKeepsItsSpanCountAtTheReferenceWidth() {
        // In the default portrait configuration the count stays at the configured 3.
        assertEquals(3, spanCountAfterLayout());
    }

    @Test
    @Config(qualifiers = "land")
    public void gridAddsColumnsWhenWiderThanTheReference() {
        // land is 470 x 320 px: nominal column 320 / 3 = 106; 470 / 4 = 117 comes nearest
        assertEquals(4, spanCountAfterLayout());

        // shown again, it adjusts from the configured count once more
        ViewGroup content = activity.findViewById(android.R.id.content);
        RecyclerView recyclerView = (RecyclerView) content.getChildAt(0);
        // Removing and re-adding the same view makes it lay out again. The count staying at 4
        // shows it was not raised a second time from the already adjusted value.
        content.removeView(recyclerView);
        content.addView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        FrameLayout root = new FrameLayout(activity);
        DetachingRecyclerView recyclerView = new DetachingRecyclerView(activity);
        // A plain GridLayoutManager keeps this test about detaching only.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
        recyclerView.setAdapter(new Adapter());
        root.addView(recyclerView);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(recyclerView.getAdapter());

        root.removeView(recyclerView);
        // The adapter is gone right after removeView, with no looper idle in between.
        assertNull(recyclerView.getAdapter());
    }
}
