/*
 * Narrow variant of the today widget: small layout, with wide-only content such as the appended
 * sync label turned off.
 */
package com.pelvania.kcb.widget;

import com.pelvania.hybrid.LayoutResources;

public class SmallTodayWidgetProvider extends BaseTodayWidgetProvider {
    @Override
    protected boolean isWide() { return false; }

    @Override
    protected int getLayoutId() { return LayoutResources.widgetSmall; }
}
