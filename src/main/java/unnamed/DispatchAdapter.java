/*
 * One class stands in for many callback types at once: consumer, function, predicate, supplier,
 * runnable, and success, failure and completion listeners. The final kind value, fixed in the
 * constructor, is the only state, and each callback method switches on it to pick a branch. Most
 * branches log a message or forward the value to a controller or activity. Within each switch, any
 * kind not listed falls to that method's default branch, which casts the value to its own expected
 * type. The static helpers only build a message and throw.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.belsavex.GoogleFit.GoogleFitController;
import com.belsavex.HealthConnect.HealthConnectController;
import com.belsavex.imagepicker.ImagePicker;
import com.belsavex.medmwt.diary.HealthActivity;

import java.util.List;
import java.util.Locale;

public final class DispatchAdapter implements ValueConsumer, ValueFunction, FailureListener, ValuePredicate, SuccessListener, CompletionListener, RunAction, ValueSupplier {
    /**
     * Picks the branch in every switch below; get and run ignore it.
     */
    public final int kind;

    public DispatchAdapter(int kind) {
        this.kind = kind;
    }

    /**
     * Always throws; fragment and detail are joined with no separator, so "F" and " not attached"
     * give "Fragment F not attached".
     */
    public static void throwFragmentError(Object fragment, Object detail) {
        throw new FragmentException("Fragment " + fragment + detail);
    }

    /**
     * Always throws, with the value's string form appended directly to the message.
     */
    public static void throwIllegalState(String message, Object value) {
        throw new IllegalStateException(new StringBuilder(message).append(value).toString());
    }

    public static void throwIllegalArgument(String message, Object value) {
        throw new IllegalArgumentException(new StringBuilder(message).append(value).toString());
    }

    @Override
    public final void accept(Object value) {
        // Logging-only consumer. Kinds 16, 18, 21, 22, 24, 26 and 28 have their own messages, and
        // any other kind treats the value as a Throwable and reports a cache read error.
        switch (this.kind) {
            case 16:
                MessageLog.debug("Event Triggered: " + ((String) value));
                return;
            case 18:
                MessageLog.info("App foreground rate limited ? : " + ((Boolean) value));
                return;
            case 21:
                MessagesResponse response = (MessagesResponse) value;
                Locale locale = Locale.US;
                // Only the size of the fetched message list is logged, not its contents.
                MessageLog.info("Successfully fetched " + response.messages().size() + " messages from backend");
                return;
            case 22:
                MessageLog.error("Service fetch error: " + ((Throwable) value).getMessage());
                return;
            case 24:
                MessageLog.error("Cache write error: " + ((Throwable) value).getMessage());
                return;
            case 26:
                MessageLog.error("Impression store read fail: " + ((Throwable) value).getMessage());
                return;
            case 28:
                MessagesResponse cached = (MessagesResponse) value;
                // The cached response is cast but not used; only a debug line is written.
                MessageLog.debug("Fetched from cache");
                return;
            default:
                MessageLog.error("Cache read error: " + ((Throwable) value).getMessage());
                return;
        }
    }

    @Override
    public final Object apply(Object value) {
        // Kinds 13 and 15 unwrap a record's value, and kind 14 wraps a list in a ListSource. Every
        // other kind treats the value as an error and maps it to EmptyResult.INSTANCE without
        // inspecting it.
        switch (this.kind) {
            case 13:
                return ((SourceRecord) value).value();
            case 14:
                List list = (List) value;
                NullChecks.requireNonNull("source is null", list);
                return new ListSource((List) list);
            case 15:
                return ((SourceEntry) value).value();
            default:
                Throwable error = (Throwable) value;
                return EmptyResult.INSTANCE;
        }
    }

    @Override
    public final void onSuccess(Object value) {
        // Kind 10 goes to Health Connect, kind 11 to the picker's boolean result, and all other
        // kinds to the picker's general result.
        switch (this.kind) {
            case 10:
                HealthConnectController.Companion.onResult((HealthConnectResult) value);
                return;
            case 11:
                ImagePicker.onBooleanResult((Boolean) value);
                return;
            default:
                ImagePicker.onResult((PickerResult) value);
                return;
        }
    }

    @Override
    public final void onFailure(Exception exception) {
        // Kind 3 reports to onTaskFailure, and every other kind reports to onOtherTaskFailure.
        switch (this.kind) {
            case 3:
                GoogleFitController.onTaskFailure(exception);
                return;
            default:
                GoogleFitController.onOtherTaskFailure(exception);
                return;
        }
    }

    @Override
    public final Object get() {
        // The result depends only on the SDK level and a probe copy, never on kind.
        int sdkInt = Build.VERSION.SDK_INT;
        boolean needsWorkaround = false;
        // On API 34 a failed hardware copy of a tiny bitmap signals that the gainmap decode workaround is needed
        if (sdkInt == Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // A 1x1 ALPHA_8 bitmap keeps the probe minimal, and the source is recycled at once
            // because only whether the copy succeeded matters.
            Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
            Bitmap hardwareCopy = bitmap.copy(Bitmap.Config.HARDWARE, false);
            bitmap.recycle();
            if (hardwareCopy == null) {
                needsWorkaround = true;
            }
            // This line appears only when verbose logging is enabled for this tag.
            if (Log.isLoggable("GainmapWorkaroundCalc", Log.VERBOSE)) {
                Log.v("GainmapWorkaroundCalc", "calculateNeedsGainmapDecodeWorkaround=" + needsWorkaround);
            }
            if (hardwareCopy != null) {
                hardwareCopy.recycle();
            }
            // Returns true exactly when the hardware copy failed, the same value as
            // needsWorkaround. Below or above API 34, false is returned with no probe.
            return Boolean.valueOf(hardwareCopy == null);
        }
        return false;
    }

    @Override
    public final void onComplete(CompletedTask task) {
        // Kinds 5 and 6 go to the Google Fit controller; kind 8 and every other kind go to
        // HealthActivity.
        switch (this.kind) {
            case 5:
                GoogleFitController.onTaskComplete(task);
                return;
            case 6:
                GoogleFitController.onOtherTaskComplete(task);
                return;
            case 8:
                HealthActivity.onTaskComplete(task);
                return;
            default:
                HealthActivity.onOtherTaskComplete(task);
                return;
        }
    }

    @Override
    public final void run() {
        MessageLog.debug("Wrote to cache");
    }

    @Override
    public final boolean test(Object value) {
        switch (this.kind) {
            case 19:
                return !((Boolean) value).booleanValue();
            case 20:
                KeyedEntry entry = (KeyedEntry) value;
                // Rejects an entry when its own id or its content's id is null or empty, so it
                // passes only when both ids are non-empty.
                return (TextUtils.isEmpty(entry.id) || TextUtils.isEmpty(entry.content.id)) ? false : true;
            default:
                return !((Boolean) value).booleanValue();
        }
    }
}
