/*
 * Hands each bound course list a new TodayWidgetFactory, with the wide flag read from the adapter
 * intent and defaulting to narrow.
 */
package com.pelvania.kcb.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class TodayWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        boolean wide = intent.getBooleanExtra("extra_is_wide", false);
        return new TodayWidgetFactory(getApplicationContext(), wide);
    }
}
