/* Stand-in for the swipe SDK's config entry: holds the install, swipe and search configs the app hands it. */
package com.daldato.lazyswipe;

import org.json.JSONObject;

public class a_2 {

    /** The install the configs apply to. */
    public static class Install {
        public final boolean organic;
        public final long installTime;

        public Install(boolean organic, long installTime) {
            this.organic = organic;
            this.installTime = installTime;
        }
    }

    /** Swipe switches per install kind (organ_switch, not_organ_switch, *_new) and "timestamp". */
    public static class Swipe {
        public final JSONObject values;

        public Swipe(JSONObject values) {
            this.values = values;
        }
    }

    public static class Search {
        public final JSONObject values;

        public Search(JSONObject values) {
            this.values = values;
        }
    }

    private static a_2 instance;
    Install install;
    Swipe swipe;
    Search search;

    public static synchronized a_2 a() {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }

    public void a(Install install) {
        this.install = install;
    }

    public void a(Swipe swipe) {
        this.swipe = swipe;
    }

    public void a(Search search) {
        this.search = search;
    }

    /** The swipe switch for the held install: installs from "timestamp" on read the *_new switches. */
    boolean isSwipeOn() {
        if (install == null || swipe == null || swipe.values == null) {
            return false;
        }
        boolean isNew = install.installTime >= swipe.values.optLong("timestamp", 0);
        String key = (install.organic ? "organ_switch" : "not_organ_switch") + (isNew ? "_new" : "");
        return swipe.values.optBoolean(key, false);
    }
}
