/*
 * Holds the context it is given and passes it to SettingActivity.loadSettings when execute is
 * called; the constructor does no work.
 */
package tasks;

import android.content.Context;

import com.jalnero.SettingActivity;

/**
 * Loads the saved settings into LotteryConfig at launch. It runs at once, on the caller's thread,
 * so the settings are in place before the play screen reads them.
 */
public class StartupTask {
    private final Context context;

    public StartupTask(Context context) {
        this.context = context;
    }

    public void execute() {
        SettingActivity.loadSettings(context);
    }
}
