// Stand-in for the Android Support Library's LinearLayoutManager: scrolls the stand-in
// RecyclerView to a row and tells the first row shown whole.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(final int position) {
        if (recyclerView != null) {
            recyclerView.post(() -> {
                View row = recyclerView.rows.getChildAt(position);
                if (row != null) {
                    // Puts the row at the top, whereas the library scrolls only as far as needed
                    // to show it.
                    recyclerView.scrollTo(0, row.getTop());
                }
            });
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            int top = recyclerView.getScrollY();
            int bottom = top + recyclerView.getHeight();
            for (int i = 0; i < recyclerView.rows.getChildCount(); i++) {
                View row = recyclerView.rows.getChildAt(i);
                if (row.getTop() >= top && row.getBottom() <= bottom && row.getHeight() > 0) {
                    return i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
