/*
 * Connects an Android activity to native layout code. Lifecycle, back and menu events go to native
 * callbacks through m_nNativePtr, and setView also hands that value to the hosted
 * LayoutEngineView. setView puts the view into a FrameLayout found by resource ID. On API 35 and
 * up the view is inset by the system bar sizes, and four plain filler views cover the bar areas,
 * which applyTheme then paints in colors supplied by native code. Night mode goes to native code
 * through a separate static pointer, set by InitTheme and reported again on each configuration
 * change.
 */
package com.belsavex.layoutengine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentActivity;

import com.belsavex.logger.Logger;

abstract public class LayoutEngineActivity extends FragmentActivity
{
	/**
	 * Orientation codes shared with native GetUnitedOrientation and accepted by
	 * setScreenOrientation.
	 */
	static final int ORF_ANY = 0;
	static final int ORF_PORTRAIT = 1;
	static final int ORF_LANDSCAPE = 2;


	/**
	 * Static native target for theme reports; while it is zero no report is sent.
	 */
	private static long m_nThemeNativePtr = 0;


    private static native void OnActivated(long nPtr, Object activity);
	private static native boolean OnBack(long nPtr);
	private static native void OnDeactivated(long nPtr);
	private static native boolean OnMenu(long nPtr);
    private static native int GetUnitedOrientation();


    public static native int getToolbarColor();
    public static native int getNavigationBarColor();
    private static native void OnThemeChanged(long nPtr, boolean bDark);

    /**
     * Native handle passed to every lifecycle, back and menu callback of this activity.
     */
    protected long m_nNativePtr = 0;
    protected LayoutEngineView m_view = null;

    /**
     * Filler views that applyInsets places over the system bar areas on API 35 and up and that
     * applyTheme colors; each stays null until first placed.
     */
    protected View m_aboveView = null;
    protected View m_belowView = null;
    protected View m_rightView = null;
    protected View m_leftView = null;


    /**
     * Only the UI_MODE_NIGHT bits are compared, so NIGHT_NO and NIGHT_UNDEFINED are both reported
     * as light.
     */
    private static void CallbackTheme(Configuration configuration)
    {
        if (m_nThemeNativePtr != 0 && configuration != null)
            OnThemeChanged(m_nThemeNativePtr, (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
    }


    public static void InitTheme(Context context, long nNativePtr)
    {
        // The pointer is stored before the report, so the first report already reaches it; a null
        // context only stores it.
        m_nThemeNativePtr = nNativePtr;
        if (context != null)
            CallbackTheme(context.getResources().getConfiguration());
    }


    /**
     * Each call replaces all four views, so repeated calls never stack old ones. Top and bottom
     * span the width at the bar heights, while left and right span the full height and overlap the
     * corners. New views have no background, so callers run applyTheme afterwards.
     */
    private void applyInsets(FrameLayout layout, Insets insets, Context context)
    {
        if (m_aboveView != null)
            layout.removeView(m_aboveView);
        layout.addView(m_aboveView = new View(context), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, insets.top, Gravity.TOP));

        if (m_belowView != null)
            layout.removeView(m_belowView);
        layout.addView(m_belowView = new View(context), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, insets.bottom, Gravity.BOTTOM));

        if (m_rightView != null)
            layout.removeView(m_rightView);
        layout.addView(m_rightView = new View(context), new FrameLayout.LayoutParams(insets.right, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));

        if (m_leftView != null)
            layout.removeView(m_leftView);
        layout.addView(m_leftView = new View(context), new FrameLayout.LayoutParams(insets.left, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
    }


    public void applyTheme()
	{
        final Window window = getWindow();

        // Below API 30 the layout flags are cleared so content stays inside the system bars; newer
        // levels (API 35 included) make the window fit its content inside them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            WindowCompat.setDecorFitsSystemWindows(window, true);
        else {
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() &
                    ~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));
        }

        final int nToolbarColor = getToolbarColor();
        final int nNavigationBarColor = getNavigationBarColor();

        final View decorView       = window.getDecorView();
        // Picks the per-API behaviour (API 35, 30, 26, older) itself.
        final WindowInsetsControllerCompat ctrl = new WindowInsetsControllerCompat(window, decorView);

        // A zero color leaves the status bar untouched. Otherwise alpha is forced opaque and the
        // top bit of the native value picks the icon style: 0x00336699 becomes 0xff336699 with
        // light-bar appearance, while 0x80336699 gives the same color with light appearance off.
        if (nToolbarColor != 0)
        {
            final int nToolbarColorArgb = nToolbarColor | 0xff000000;
            boolean dark = (nToolbarColor & 0x80000000) == 0;
            ctrl.setAppearanceLightStatusBars(dark);
            window.setStatusBarColor(nToolbarColorArgb);
            if (m_aboveView != null)
                m_aboveView.setBackgroundColor(nToolbarColorArgb);
        }

        // Same rule as for the status bar; the bottom and both side fillers all take the
        // navigation color.
        if (nNavigationBarColor != 0)
        {
            final int nNavColorArgb = nNavigationBarColor | 0xff000000;
            boolean dark = (nNavigationBarColor & 0x80000000) == 0;
            ctrl.setAppearanceLightNavigationBars(dark);
            window.setNavigationBarColor(nNavColorArgb);
            if (m_belowView != null)
                m_belowView.setBackgroundColor(nNavColorArgb);
            if (m_rightView != null)
                m_rightView.setBackgroundColor(nNavColorArgb);
            if (m_leftView != null)
                m_leftView.setBackgroundColor(nNavColorArgb);
        }
    }


    public void exit()
    {
        finish();
    }


    public int getUnitedOrientation()
    {
    	return GetUnitedOrientation();
    }


    public void onActivated()
    {
        OnActivated(m_nNativePtr, this);
    }


    public boolean onBack()
    {
    	return OnBack(m_nNativePtr);
    }


    @Override public void onBackPressed()
    {
        // Back is consumed by the first handler that accepts it: an open edit box, then native
        // code. Only when both decline, or no view is set, is RESULT_OK set (on the parent
        // activity if there is one, else on this one) and the activity finished.
        if (m_view == null || (!m_view.onBack() && !onBack()))
        {
            Intent intent = new Intent();
            (getParent() == null ? this : getParent()).setResult(Activity.RESULT_OK, intent);
            finish();
            super.onBackPressed();
        }
    }


    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Requests the native orientation again when the new one disagrees. Landscape with
        // ORF_PORTRAIT requests portrait, and landscape with ORF_ANY requests unspecified. Square
        // or undefined orientations never trigger a request.
        int o = getUnitedOrientation();
        if ((newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && o != ORF_LANDSCAPE) ||
            (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && o != ORF_PORTRAIT))
            setScreenOrientation(o);
        CallbackTheme(newConfig);
    }


    @Override public void onCreate(Bundle savedInstanceState)
    {
        Logger.str("Activity.onCreate");
        super.onCreate(savedInstanceState);
    }


    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        // The native result is ignored and false is returned, so no options menu is shown; the
        // call only signals native code.
        onMenu();
        return false;
    }


    public boolean isPauseTimersOnDeactivate()
    {
        return true;
    }


    public void onDeactivated()
    {
        OnDeactivated(m_nNativePtr);
    }


    @Override public void onDestroy()
    {
        Logger.str("Activity.onDestroy");
        super.onDestroy();
    }


    public boolean onMenu()
    {
    	return OnMenu(m_nNativePtr);
    }


    @Override public void onPause()
    {
        Logger.str("Activity.onPause");
        super.onPause();
    }


    @Override public void onResume()
    {
        Logger.str("Activity.onResume");
        super.onResume();
    }


    @Override public void onStart()
    {
        Logger.str("Activity.onStart" + ", elapsedRealtime = " + SystemClock.elapsedRealtime());
        super.onStart();
        onActivated();
    }


    @Override public void onStop()
    {
        Logger.str("Activity.onStop" + ", elapsedRealtime = " + SystemClock.elapsedRealtime());
        super.onStop();
        // Open editing is committed first, so native code gets the final text before
        // OnDeactivated.
        if (m_view != null)
            m_view.FinishEditing(false);
        onDeactivated();
    }





    /**
     * Turns fullscreen mode of the activity window on or off.
     */
    public void setFullscreen(boolean bFullscreen)
    {
        WindowManager.LayoutParams layoutParams;
        layoutParams = getWindow().getAttributes();
        if (bFullscreen)
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        else
            layoutParams.flags &= ~(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(layoutParams);
    }


    /**
     * Sets the orientation of the screen.
     * @param nOrientation one of ORF_ANY, ORF_LANDSCAPE, ORF_PORTRAIT constants
     */
    public void setScreenOrientation(int nOrientation)
    {
        // Values other than the three ORF codes leave the requested orientation unchanged.
        switch (nOrientation)
        {
            case ORF_ANY:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            case ORF_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case ORF_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }
    }

	public void setView(int nResID, LayoutEngineView view)
    {
        FrameLayout layout = findViewById(nResID);
        // With no FrameLayout under that ID, nothing changes and the previous view stays.
        if (layout == null)
            return;

        // On API 35 and up the view is shrunk by margins equal to the current system bar insets,
        // and fillers are placed in the bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
        {
            @SuppressWarnings("deprecation")
            final WindowManager wm = getWindowManager();

            final ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            final Insets i = wm.getCurrentWindowMetrics().getWindowInsets().getInsets
                    (WindowInsets.Type.systemBars());

            params.setMargins(i.left, i.top, i.right, i.bottom);

            view.setLayoutParams(params);

            applyInsets(layout, i, view.getContext());
        }

        if (m_view != null)
            layout.removeView(m_view);

        m_view = view;
        // Index 0 draws the view beneath the fillers, so they stay visible over the bar areas.
        layout.addView(m_view, 0);
		// The view keeps the handle as it is at this call; later changes to m_nNativePtr do not
		// reach it.
		m_view.setNativeCallback(m_nNativePtr);
        // Runs last so the fillers just created get their colors.
        applyTheme();
    }


    public void updateInsets(int nResID, Insets i)
    {
        // Does nothing below API 35 or before setView has placed a view; otherwise it repeats
        // setView's margin and filler steps with the caller's insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
        {
            FrameLayout layout = findViewById(nResID);
            if (layout == null || m_view == null)
                return;

            final ViewGroup.MarginLayoutParams params =
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);

            params.setMargins(i.left, i.top, i.right, i.bottom);
            m_view.setLayoutParams(params);

            applyInsets(layout, i, m_view.getContext());
            applyTheme();
        }
    }
}
