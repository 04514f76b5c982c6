// Stand-in for the Android support library's LinearLayoutManager, which no reachable registry
// serves: RecyclerView lays its rows out vertically, this scrolls between them.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }
}
