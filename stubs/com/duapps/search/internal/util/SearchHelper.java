/* Stand-in for the search SDK's helper: float-search support from the search config, and the user's switch. */
package com.duapps.search.internal.util;

import android.content.Context;

import com.duapps.search.SearchConfig;

public class SearchHelper {

    public static boolean isFloatSearchSupported(Context context) {
        return SearchConfig.get(context).optBoolean("float_search", false);
    }

    public static boolean isFloatSearchOn(Context context) {
        return SearchConfig.prefs(context).getBoolean("float_search_on", false);
    }

    public static void setFloatSearchOn(Context context, boolean on) {
        SearchConfig.prefs(context).edit().putBoolean("float_search_on", on).commit();
    }
}
