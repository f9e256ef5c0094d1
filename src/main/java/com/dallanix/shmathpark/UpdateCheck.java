/*
 * Asks Google Play, through the Play In-App Update library, whether a newer version of the app is
 * available, and starts or resumes the immediate update flow on the activity. Any failure, such as
 * a device without the Play Store, is swallowed so that the check never stops the app from
 * starting.
 */
package com.dallanix.shmathpark;

import android.app.Activity;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

final class UpdateCheck {

    private static final int REQUEST_UPDATE = 7001;

    /** Play's manager for this app; left null it is created on each check, and a test may set it. */
    static AppUpdateManager manager;

    private UpdateCheck() {}

    static void check(Activity activity) {
        try {
            AppUpdateManager m = manager != null ? manager : AppUpdateManagerFactory.create(activity);
            m.getAppUpdateInfo().addOnSuccessListener(info -> {
                int a = info.updateAvailability();
                // An immediate update left running, as after a return from the background, is
                // resumed the same way a new one is started.
                boolean start = (a == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))
                        || a == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS;
                if (!start) return;
                try {
                    m.startUpdateFlowForResult(info, activity,
                            AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE), REQUEST_UPDATE);
                } catch (Exception ignored) {}
            });
        } catch (Exception | Error ignored) {}
    }
}
