package third;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Sets up a vertical list: scrolling with its parent, the gap under each row and the order.
 */
public class RecyclerItem {

    /**
     * @param nestedScroll false for a list inside a scrolling page, which then shows all its rows
     */
    public static void setRecyclerVariable(Context context, RecyclerView recyclerView, boolean nestedScroll) {
        setRecyclerVariable(context, recyclerView, nestedScroll, 0);
    }

    /**
     * @param spaceDp the gap under each row, in dp
     */
    public static void setRecyclerVariable(Context context, RecyclerView recyclerView, boolean nestedScroll, int spaceDp) {
        setRecyclerVariable(context, recyclerView, nestedScroll, spaceDp, false);
    }

    /**
     * @param reverse true lays the rows out from the bottom up
     */
    public static void setRecyclerVariable(Context context, RecyclerView recyclerView, boolean nestedScroll, int spaceDp, boolean reverse) {
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, reverse));
        recyclerView.setNestedScrollingEnabled(nestedScroll);
        if (spaceDp > 0) {
            final int space = Math.round(spaceDp * context.getResources().getDisplayMetrics().density);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.bottom = space;
                }
            });
        }
    }
}
