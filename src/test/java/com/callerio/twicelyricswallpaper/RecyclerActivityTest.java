/*
 * Tests that a subclass of AndromoRecyclerActivity gets its adapter wired through the whole
 * activity lifecycle. ListScreen supplies the layout, drawer class list, type, title and adapter.
 * Adapter draws three fixed rows and records whatever the screen passes to it. The single test
 * starts the activity through Robolectric, checks the drawn rows, forwards a position and a cursor
 * through the screen, then tears the activity down.
 */
package com.callerio.twicelyricswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RecyclerActivityTest {
    /** A list screen: the example of a subclass. */
    public static class ListScreen extends AndromoRecyclerActivity {
        Adapter adapter;

        @Override
        protected RecyclerView.Adapter<ItemViewHolder> createAdapter() {
            // The created instance is also kept in a field, so the test can inspect the same
            // adapter the base class received.
            return adapter = new Adapter();
        }

        @Override
        protected void setupContentView() {
            setContentView(R.layout.recycler_main);
        }

        @Override
        public String[] getActivityClasses() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected String getActivityType() {
            return "List";
        }

        @Override
        protected String getActivityTitle() {
            return "Songs";
        }

        @Override
        protected boolean shouldShowPrompt() {
            return false;
        }
    }

    static class Adapter extends RecyclerView.Adapter<ItemViewHolder>
            implements PositionAware, CursorConsumer, Releasable {
        /**
         * Three titles make getItemCount 3, so the recycler should lay out three children, with
         * "Two" at index 1.
         */
        final String[] titles = {"One", "Two", "Three"};
        /**
         * It starts at -1 so that reading 2 later proves the screen forwarded the call rather than
         * matching a default.
         */
        int position = -1;
        Cursor cursor;
        /**
         * Only release sets this, so it can become true only if teardown reached the adapter.
         */
        boolean released;

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(new TextView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int i) {
            ((TextView) holder.itemView).setText(titles[i]);
        }

        @Override
        public int getItemCount() {
            return titles.length;
        }

        @Override
        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void swapCursor(Cursor cursor) {
            this.cursor = cursor;
        }

        @Override
        public void release() {
            released = true;
        }
    }

    @Test
    public void adapterFillsRecyclerAndHearsTheScreen() {
        // setup() drives create, start and resume and makes the activity visible, so the recycler
        // is measured and laid out before its children are counted.
        ActivityController<ListScreen> controller = Robolectric.buildActivity(ListScreen.class).setup();
        ListScreen screen = controller.get();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertEquals(3, recycler.getChildCount());
        assertEquals("Two", ((TextView) recycler.getChildAt(1)).getText().toString());

        // The test expects the screen to pass the position straight to the adapter, because the
        // adapter is PositionAware.
        screen.onPositionChanged(2);
        assertEquals(2, screen.adapter.position);
        Cursor cursor = new MatrixCursor(new String[] {"_id"});
        screen.swapCursor(cursor);
        assertSame(cursor, screen.adapter.cursor);

        // The lifecycle runs in Android's order; the test expects release to be called somewhere
        // in this teardown.
        controller.pause().stop().destroy();
        assertTrue(screen.adapter.released);
    }
}
