/*
 * Locks small screens to portrait and leaves orientation unspecified when the smallest width is at
 * least 600dp.
 */
package com.pelvania.hybrid;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public abstract class ScreenOrientation {
    public static void applyOrientation(Activity activity) {
        int orientation = preferredOrientation(activity);
        // The orientation is requested only when it differs, avoiding a redundant request to the
        // activity.
        if (activity.getRequestedOrientation() != orientation) {
            activity.setRequestedOrientation(orientation);
        }
    }

    public static int preferredOrientation(Activity activity) {
        int smallestWidthDp = activity.getResources()
                .getConfiguration()
                .smallestScreenWidthDp;
        if (smallestWidthDp >= 600) {
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
}
