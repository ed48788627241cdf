/*
 * Shows native drawing on a SurfaceView and forwards its surface, the display size and touches to
 * native code through the handle given to setNativeCallback. Each instance takes a new ID from a
 * static counter, and only the most recently constructed one passes surface changes on. For text
 * input it overlays an EditText, looked up once by resource ID in the root view, at rectangles
 * supplied by the caller. Every text change, and the final text on finishing, goes back through
 * SetText. The editing flag is static, so only one edit can be open across all instances.
 */
package com.belsavex.layoutengine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

abstract public class LayoutEngineView extends SurfaceView
{
	static final int ECO_SECURE = 0x1;
	static final int ECO_READONLY = 0x2;
	static final int ECO_DECIMAL = 0x8;
	static final int ECO_NUMBER = 0x4;
	static final int ECO_SIGNED = 0x10;
	static final int ECO_EMAIL = 0x20;
	static final int ECO_PERSON_NAME = 0x40;
	static final int ECO_MULTILINE = 0x80;
	static final int ECO_BOLD = 0x100;


	/**
	 * Alignment bits read by StartEditing and mapped, one axis at a time, to start, end or center
	 * gravity.
	 */
	static final int CAF_LOX = 0x1;
	static final int CAF_LOY = 0x2;
	static final int CAF_HIX = 0x4;
	static final int CAF_HIY = 0x8;
	static final int CAF_CX = 0x40;
	static final int CAF_CY = 0x80;


	static final int MEVT_DOWN = 0;
	static final int MEVT_UP = 1;
	static final int MEVT_MOVE = 2;


	/**
	 * Shared by all views: StartEditing sets it and FinishEditing clears it.
	 */
	private static boolean m_bEditing = false;
	private static int m_nGlobalViewID = 0;


	private static native void SetDisplayResolution(long nPtr, int w, int h);
	private static native void SetScreenSurface(long nPtr, View view, Surface surface, int jFormat, int jWidth, int jHeight);
	private static native void SetText(long nPtr, String sText, boolean bFinish);
	private static native void Mouse(long nPtr, int nType, int x, int y);


	private long m_nNativePtr = 0;
	private final int m_nEditResID;
	private final int m_nViewID;

	private EditText m_editView;


    public LayoutEngineView(Context context, int nEditResID)
    {
		super(context);
		m_nEditResID = nEditResID;
        // The first view gets 1, the next 2, and so on. Once a view with a higher ID exists, this
        // one's surface callbacks stop reaching native code.
        m_nViewID = ++m_nGlobalViewID;
		setBackgroundColor(Color.TRANSPARENT);
		getHolder().setFormat(PixelFormat.RGBA_8888);
		getHolder().addCallback(new SurfaceHolder.Callback()
		{
			@Override public void surfaceChanged(SurfaceHolder holder, int jFormat, int jWidth, int jHeight)
			{
				if (getViewID(LayoutEngineView.this) == getGlobalViewID())
				{
					DisplayMetrics dm = getResources().getDisplayMetrics();
					// The resolution is the whole display in pixels, sent before the surface with
					// its own format and size.
					setDisplayResolution(dm.widthPixels, dm.heightPixels);
					setScreenSurface(getNativePtr(LayoutEngineView.this), LayoutEngineView.this, holder.getSurface(), jFormat, jWidth, jHeight);
				}
			}


			@Override public void surfaceCreated(SurfaceHolder holder)
			{
			}


			@Override public void surfaceDestroyed(SurfaceHolder holder)
			{
				// A null surface with zero size tells native code the surface is gone.
				if (getViewID(LayoutEngineView.this) == getGlobalViewID())
					setScreenSurface(getNativePtr(LayoutEngineView.this), LayoutEngineView.this, null, 0, 0, 0);
			}
		});
	}


	public static long getNativePtr(LayoutEngineView view)
	{
		return view.m_nNativePtr;
	}


	public static int getViewID(LayoutEngineView view)
	{
		return view.m_nViewID;
	}


	public static int getGlobalViewID()
	{
		return m_nGlobalViewID;
	}


	public static void setScreenSurface(long nPtr, View view, Surface surface, int jFormat, int jWidth, int jHeight)
	{
		SetScreenSurface(nPtr, view, surface, jFormat, jWidth, jHeight);
	}


	public class EditTextChangeListener implements TextWatcher
	{
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override public void afterTextChanged(Editable s)
		{
			// Fires on every change, including the text StartEditing sets, so native code sees the
			// initial value as an unfinished update.
			setText(s.toString(), false);
		}
	}


	public class EditTextActionListener implements TextView.OnEditorActionListener
	{
		@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			if (actionId == EditorInfo.IME_ACTION_DONE)
				FinishEditing(false);
			// Returning false lets the editor's default action handling run after editing is
			// finished.
			return false;
		}
	}


	public void FinishEditing(boolean bCancel)
	{
		// Returns early when no edit is open or this view never found its edit box. Otherwise the
		// text goes to native code with bFinish true before the keyboard is hidden, and null text
		// is sent as an empty string.
		if (m_editView == null || !m_bEditing)
			return;

		setText(m_editView.getText() != null ? m_editView.getText().toString() : "", true);

		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(m_editView.getWindowToken(), 0);
		m_editView.setVisibility(View.GONE);
		m_bEditing = false;
	}


	public void ShowHidePassword(boolean bShow)
	{
		if (m_editView != null)
			m_editView.setTransformationMethod(bShow ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
	}


	public boolean StartEditing(int x, int y, int x2, int y2, String sText, int nColor, int nFontSize, int nFlags, int nAlignFlags, int nMaxChars)
	{
		// Returns false without changing anything if any view is already editing or the edit box
		// is not found. The lookup and listener setup happen only once, so listeners are never
		// added twice.
		if (m_bEditing)
			return false;

		if (m_editView == null)
		{
			m_editView = getRootView().findViewById(m_nEditResID);
			if (m_editView == null)
				return false;
			m_editView.addTextChangedListener(new EditTextChangeListener());
			m_editView.setOnEditorActionListener(new EditTextActionListener());
		}

		m_bEditing = true;

		int nGravity = Gravity.NO_GRAVITY;

		// On each axis the first set bit wins, LOX before HIX before CX. For example, CAF_HIX |
		// CAF_CY (0x84) gives END | CENTER_VERTICAL, and no bits leave NO_GRAVITY.
		if ((nAlignFlags & CAF_LOX) != 0)
			nGravity |= Gravity.START;
		else if ((nAlignFlags & CAF_HIX) != 0)
			nGravity |= Gravity.END;
		else if ((nAlignFlags & CAF_CX) != 0)
			nGravity |= Gravity.CENTER_HORIZONTAL;

		if ((nAlignFlags & CAF_LOY) != 0)
			nGravity |= Gravity.TOP;
		else if ((nAlignFlags & CAF_HIY) != 0)
			nGravity |= Gravity.BOTTOM;
		else if ((nAlignFlags & CAF_CY) != 0)
			nGravity |= Gravity.CENTER_VERTICAL;

		m_editView.setGravity(nGravity);

		// The rectangle is in this view's coordinates, and adding its margins places the box over
		// it in the parent: x = 10 with a left inset margin of 24 starts the box at 34. The cast
		// needs FrameLayout parameters, as setView gives.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(x2 - x, y2 - y);

		FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams)getLayoutParams();
		lp.leftMargin = x + mlp.leftMargin;
		lp.topMargin = y + mlp.topMargin;

		// Zero or negative nMaxChars clears a limit left from an earlier edit; the filter is set
		// before the text, so an overlong sText is cut.
		if (nMaxChars > 0)
			m_editView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(nMaxChars) });
		else
			m_editView.setFilters(new InputFilter[] { });

		m_editView.setLayoutParams(lp);
		m_editView.requestLayout();

		m_editView.setText(sText);
		m_editView.setSingleLine((nFlags & ECO_MULTILINE) == 0);
		m_editView.setTextColor(nColor);
		m_editView.setTypeface(Typeface.defaultFromStyle(((nFlags & ECO_BOLD) != 0) ? Typeface.BOLD : Typeface.NORMAL));
		// The size is in pixels; zero or less keeps the previous size.
		if (nFontSize > 0)
			m_editView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nFontSize);

		m_editView.setVisibility(View.VISIBLE);
		// A read-only box shows its text but takes no focus, keys or typing.
		m_editView.setEnabled((nFlags & ECO_READONLY) == 0);

		// Puts the cursor at the end of the text as the box holds it, which nMaxChars may have cut.
		m_editView.setSelection(m_editView.length());
		m_editView.requestFocus();

		// Any numeric flag switches to the number class, whose own password variation a secure
		// entry takes; other text variations added later are combined with the class bit by bit.
		int nInputType = (nFlags & (ECO_NUMBER | ECO_DECIMAL | ECO_SIGNED)) != 0
		        ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT;

		// For ECO_NUMBER | ECO_SECURE (0x5) this yields TYPE_CLASS_NUMBER |
		// TYPE_NUMBER_VARIATION_PASSWORD.
		if ((nFlags & ECO_SECURE) != 0)
			nInputType |= nInputType == InputType.TYPE_CLASS_NUMBER ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD;

		if ((nFlags & ECO_DECIMAL) != 0)
			nInputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;

		if ((nFlags & ECO_SIGNED) != 0)
            nInputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;

		if ((nFlags & ECO_EMAIL) != 0)
			nInputType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;

		if ((nFlags & ECO_PERSON_NAME) != 0)
			nInputType |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;

		if ((nFlags & ECO_MULTILINE) != 0)
			nInputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;

		m_editView.setInputType(nInputType);

		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.showSoftInput(m_editView, 0);
		return true;
	}


	public void mouse(int nType, int x, int y)
	{
		Mouse(m_nNativePtr, nType, x, y);
	}


	public boolean onBack()
	{
		// True means back was consumed by closing the edit box.
		if (m_bEditing)
		{
			FinishEditing(false);
			return true;
		}
		else
			return false;
	}


	@Override public boolean onTouchEvent(MotionEvent event)
    {
        // The action is not masked, so extra-pointer events fall through to the superclass.
        // Returning true for a press keeps the gesture's moves and release coming, and coordinates
        // are cut to whole pixels.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
	            // An edit box open here is committed before the new press reaches native code.
	            if (m_editView != null)
		            FinishEditing(false);
                mouse(MEVT_DOWN, (int)event.getX(), (int)event.getY());
                return true;

            case MotionEvent.ACTION_UP:
                mouse(MEVT_UP, (int)event.getX(), (int)event.getY());
                return true;

            case MotionEvent.ACTION_MOVE:
                mouse(MEVT_MOVE, (int)event.getX(), (int)event.getY());
                return true;
        }
        return super.onTouchEvent( event );
    }


	public void setDisplayResolution(int nWidth, int nHeight)
	{
		SetDisplayResolution(m_nNativePtr, nWidth, nHeight);
	}


	public void setNativeCallback(long nNativePtr)
	{
		// All later native calls from this view use this value; before it is set they pass zero.
		m_nNativePtr = nNativePtr;
	}


	public void setText(String sText, boolean bFinish)
	{
		SetText(m_nNativePtr, sText, bFinish);
	}
}
