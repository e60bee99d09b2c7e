/*
 * Writes the given display-cutout mode into the layout attributes passed in, without checking the
 * value.
 */
package com.pelvania.hybrid;

import android.view.WindowManager;

public abstract class WindowCutout {
    public static void setCutoutMode(
            WindowManager.LayoutParams attributes,
            int mode
    ) {
        attributes.layoutInDisplayCutoutMode = mode;
    }
}
