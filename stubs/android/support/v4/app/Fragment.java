// Stand-in for the Android support library's Fragment, which no reachable registry serves: the
// framework's android.app.Fragment does the work (views, lifecycle, permission requests, results).
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
