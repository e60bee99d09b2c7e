/*
 * Wide variant of the today widget: wide layout, with wide-only content such as the sync label,
 * badges and longer subtitles turned on.
 */
package com.pelvania.kcb.widget;

import com.pelvania.hybrid.LayoutResources;

public class WideTodayWidgetProvider extends BaseTodayWidgetProvider {
    @Override
    protected boolean isWide() { return true; }

    @Override
    protected int getLayoutId() { return LayoutResources.widgetWide; }
}
