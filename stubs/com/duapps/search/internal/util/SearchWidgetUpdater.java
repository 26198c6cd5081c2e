/* Stand-in for the search SDK's widget updater: sends the app widget update broadcast to this app's widget provider. */
package com.duapps.search.internal.util;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

public class SearchWidgetUpdater {

    public static void updateWidget(Context context) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
