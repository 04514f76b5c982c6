/*
 * Shows the message in an alert dialog whose single okay button only closes it, with no callback.
 */
package grant.flv.to.mp4.utility;

import android.app.AlertDialog;
import android.content.Context;

import grant.flv.to.mp4.R;

public class DialogUtility {

    public static void showDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.okay, null)
                .show();
    }
}
