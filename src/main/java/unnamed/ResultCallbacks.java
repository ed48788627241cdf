package unnamed;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.belsavex.medmwt.diary.AppUpdater;

/**
 * The update flow's activity result goes to AppUpdater; fail reports options that were not set.
 */
public final class ResultCallbacks implements ActivityResultCallback<ActivityResult> {
    @Override
    public void onActivityResult(ActivityResult result) {
        AppUpdater.onActivityResult(result);
    }

    /**
     * Always throws; it never returns.
     */
    public static void fail(String message) {
        throw new IllegalStateException(message);
    }
}
