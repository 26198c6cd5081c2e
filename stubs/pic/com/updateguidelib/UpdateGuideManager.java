/*
 * Stand-in for the update-guide library, which shows a guide to a newer version of the app when
 * its service has one to promote. No such service reaches this build, so there is never a guide to
 * show.
 */
package pic.com.updateguidelib;

import android.app.Activity;

public class UpdateGuideManager {
    private static UpdateGuideManager instance;

    public static synchronized UpdateGuideManager getInstance() {
        if (instance == null) {
            instance = new UpdateGuideManager();
        }
        return instance;
    }

    public void show(Activity activity) {
    }
}
