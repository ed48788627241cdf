/*
 * Tests HealthActivity and its LayoutEngineView. It covers how the view and four filler strips sit
 * around the system bars and how theme colours from Engine reach the strips and the bar
 * appearance. It also covers back handling, orientation and night mode on a configuration change,
 * fullscreen, the edit box and touch forwarding. Each test builds the activity through Robolectric
 * and looks up the engine frame and the edit box; after each test, any open edit box is closed and
 * Engine answers are cleared. Calls into the engine are read back with Engine.calls, and the
 * engine's replies are set with Engine.answer.
 */
package com.belsavex.layoutengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.core.view.WindowInsetsControllerCompat;

import com.belsavex.Engine;
import com.belsavex.medmwt.diary.HealthActivity;
import com.belsavex.medmwt.diary.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LayoutEngineTest
{
    private HealthActivity activity;
    private FrameLayout frame;
    private EditText edit;

    @Before
    public void start()
    {
        activity = Robolectric.buildActivity(HealthActivity.class).setup().get();
        frame = activity.findViewById(R.id.engine_frame);
        edit = activity.findViewById(R.id.edit_box);
    }

    @After
    public void finish()
    {
        // Closes an edit box that a test left open, before the answers are cleared.
        activity.m_view.FinishEditing(false);
        Engine.clearAnswers();
    }

    private static FrameLayout.LayoutParams params(View view)
    {
        return (FrameLayout.LayoutParams) view.getLayoutParams();
    }

    @Test
    public void theViewSitsInsideTheSystemBarsWithAFillerStripOnEachEdge()
    {
        assertSame(activity.m_view, frame.getChildAt(0));
        // By default, the view's top and bottom margins equal the system bar insets that the
        // window reports.
        Insets bars = activity.getWindowManager().getCurrentWindowMetrics().getWindowInsets().getInsets(WindowInsets.Type.systemBars());
        assertEquals(bars.top, params(activity.m_view).topMargin);
        assertEquals(bars.bottom, params(activity.m_view).bottomMargin);

        // Insets of left 10, top 63, right 20 and bottom 48 become the view's margins and the
        // strip sizes: the top strip is 63 high, the bottom strip 48 high, the right strip 20 wide
        // and the left strip 10 wide.
        activity.updateInsets(R.id.engine_frame, Insets.of(10, 63, 20, 48));
        assertEquals(Arrays.asList(10, 63, 20, 48), Arrays.asList(params(activity.m_view).leftMargin, params(activity.m_view).topMargin,
                params(activity.m_view).rightMargin, params(activity.m_view).bottomMargin));
        assertEquals(63, params(activity.m_aboveView).height);
        assertEquals(Gravity.TOP, params(activity.m_aboveView).gravity);
        assertEquals(48, params(activity.m_belowView).height);
        assertEquals(Gravity.BOTTOM, params(activity.m_belowView).gravity);
        assertEquals(20, params(activity.m_rightView).width);
        assertEquals(10, params(activity.m_leftView).width);
        // Strips are replaced, not added again: the view, the edit box and four strips.
        assertEquals(6, frame.getChildCount());
    }

    @Test
    public void themeColoursTheBarsAndStripsWithFullAlpha()
    {
        activity.updateInsets(R.id.engine_frame, Insets.of(10, 63, 20, 48));
        WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView());

        // The strips take these colours with alpha forced to full, so 0x00123456 shows as
        // 0xff123456, and the navigation colour fills the bottom, left and right strips.
        Engine.answer("getToolbarColor", "0x00123456");
        Engine.answer("getNavigationBarColor", "0x80654321");
        activity.applyTheme();
        // The window's own bar colours are fixed (transparent) on API 35 edge to edge: the strips
        // stand where the bars are drawn.
        assertTrue(bars.isAppearanceLightStatusBars());
        assertFalse(bars.isAppearanceLightNavigationBars());
        assertEquals(0xff123456, ((ColorDrawable) activity.m_aboveView.getBackground()).getColor());
        for (View strip : new View[] { activity.m_belowView, activity.m_leftView, activity.m_rightView })
            assertEquals(0xff654321, ((ColorDrawable) strip.getBackground()).getColor());

        // 0 leaves the bars as they are.
        Engine.answer("getToolbarColor", "0");
        // 0x00ABCDEF shows as 0xffABCDEF on the bottom strip and, unlike 0x654321, switches the
        // navigation bars to light appearance.
        Engine.answer("getNavigationBarColor", "0x00ABCDEF");
        activity.applyTheme();
        assertEquals(0xff123456, ((ColorDrawable) activity.m_aboveView.getBackground()).getColor());
        assertEquals(0xffABCDEF, ((ColorDrawable) activity.m_belowView.getBackground()).getColor());
        assertTrue(bars.isAppearanceLightStatusBars());
        assertTrue(bars.isAppearanceLightNavigationBars());
    }

    private boolean startEditing(int flags, int align, int maxChars)
    {
        // Opens the edit box over the rectangle from (10, 20) to (110, 60) with the text "12" in
        // black; the flags, alignment and character limit vary from test to test.
        return activity.m_view.StartEditing(10, 20, 110, 60, "12", 0xff000000, 30, flags, align, maxChars);
    }

    @Test
    public void backClosesTheEditBoxFirstThenAsksTheEngineThenFinishes()
    {
        assertTrue(startEditing(0, 0, 0));
        // The first back press only closes the open edit box; the engine is not asked, and the
        // activity stays open.
        activity.onBackPressed();
        assertEquals(View.GONE, edit.getVisibility());
        assertEquals(0, Engine.calls("LayoutEngineActivity.OnBack").size());
        assertFalse(activity.isFinishing());

        // An OnBack reply of true means the engine used the back press, so the activity stays;
        // false lets it finish with RESULT_OK.
        Engine.answer("OnBack", "true");
        activity.onBackPressed();
        assertEquals(1, Engine.calls("LayoutEngineActivity.OnBack").size());
        assertFalse(activity.isFinishing());

        Engine.answer("OnBack", "false");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void configurationChangeAsksForTheEnginesOrientationAndReportsNightMode()
    {
        // InitTheme reports the theme id 42 along with the current night mode, which is off here.
        LayoutEngineActivity.InitTheme(activity, 42);
        assertEquals(Arrays.asList("LayoutEngineActivity.OnThemeChanged(42, false)"), Engine.calls("LayoutEngineActivity.OnThemeChanged"));

        // A GetUnitedOrientation reply of 1 in a landscape configuration makes the activity
        // request portrait, and the night bit in uiMode is reported as true.
        Engine.answer("GetUnitedOrientation", "1");
        Configuration landscapeNight = new Configuration(activity.getResources().getConfiguration());
        landscapeNight.orientation = Configuration.ORIENTATION_LANDSCAPE;
        landscapeNight.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        activity.onConfigurationChanged(landscapeNight);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals("LayoutEngineActivity.OnThemeChanged(42, true)", Engine.calls("LayoutEngineActivity.OnThemeChanged").get(1));

        // Landscape is what the engine wants: no new request.
        Engine.answer("GetUnitedOrientation", "2");
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        activity.onConfigurationChanged(landscapeNight);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void fullscreenSetsAndClearsTheWindowFlag()
    {
        activity.setFullscreen(true);
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.setFullscreen(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void editBoxFollowsTheFlagsAndTypingReachesTheEngine()
    {
        activity.updateInsets(R.id.engine_frame, Insets.of(24, 63, 0, 0));
        // With insets left 24 and top 63, the box gets left margin 10 + 24 = 34, top margin 20 +
        // 63 = 83 and size 110 - 10 = 100 by 60 - 20 = 40.
        assertTrue(startEditing(LayoutEngineView.ECO_NUMBER | LayoutEngineView.ECO_DECIMAL | LayoutEngineView.ECO_BOLD,
                LayoutEngineView.CAF_HIX | LayoutEngineView.CAF_CY, 5));
        // A second start while the box is open is refused.
        assertFalse(startEditing(0, 0, 0));

        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals(Arrays.asList(34, 83, 100, 40), Arrays.asList(params(edit).leftMargin, params(edit).topMargin, params(edit).width, params(edit).height));
        assertEquals(Gravity.END | Gravity.CENTER_VERTICAL, edit.getGravity());
        // ECO_NUMBER with ECO_DECIMAL gives decimal number input, the alignment flags give END
        // with vertical centring, 5 becomes a length filter and ECO_BOLD gives a bold typeface.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, edit.getInputType());
        assertEquals(5, ((InputFilter.LengthFilter) edit.getFilters()[0]).getMax());
        assertEquals(Typeface.BOLD, edit.getTypeface().getStyle());

        // Each text change is reported with false, and the done action reports the final text with
        // true and hides the box; the first report carries the starting text 12.
        edit.setText("123");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.GONE, edit.getVisibility());
        List<String> texts = Engine.calls("LayoutEngineView.SetText");
        assertEquals("LayoutEngineView.SetText(0, 12, false)", texts.get(0));
        assertEquals(Arrays.asList("LayoutEngineView.SetText(0, 123, false)", "LayoutEngineView.SetText(0, 123, true)"),
                texts.subList(texts.size() - 2, texts.size()));
    }

    @Test
    public void editBoxCutsTextToItsLimitAndHidesASecretNumber()
    {
        // The starting text is cut to the limit of 4, and ECO_SECURE with ECO_NUMBER gives a
        // numeric password field with hidden characters.
        assertTrue(activity.m_view.StartEditing(10, 20, 110, 60, "123456", 0xff000000, 30, LayoutEngineView.ECO_SECURE | LayoutEngineView.ECO_NUMBER, 0, 4));
        assertEquals("1234", edit.getText().toString());
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, edit.getInputType());
        assertTrue(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void touchReachesTheEngine()
    {
        long now = SystemClock.uptimeMillis();
        // Each event is passed on as Mouse with its MotionEvent action (down 0, move 2, up 1) and
        // its coordinates.
        activity.m_view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 6, 0));
        activity.m_view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 7, 8, 0));
        activity.m_view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 9, 10, 0));
        assertEquals(Arrays.asList("LayoutEngineView.Mouse(0, 0, 5, 6)", "LayoutEngineView.Mouse(0, 2, 7, 8)", "LayoutEngineView.Mouse(0, 1, 9, 10)"),
                Engine.calls("LayoutEngineView.Mouse"));
    }
}
