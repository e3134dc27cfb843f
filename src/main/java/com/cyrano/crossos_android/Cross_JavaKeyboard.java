/*
 * Keeps a hidden one-pixel EditText on the activity so native code can raise the soft keyboard and
 * read what is typed. SetActive requests or clears focus on that view. onFocusChange then shows or
 * hides the keyboard and reports the active state to native code through ReportActiveStatus. Each
 * edit goes to native code through onTextChanged, except the one caused by SetText, which
 * m_bBlockNextChange skips. Enter and back hide the keyboard and set the view GONE, and SetEnabled
 * or SetActive must make it visible again before it can take input.
 */
package com.cyrano.crossos_android;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class Cross_JavaKeyboard implements View.OnLongClickListener, View.OnTouchListener, View.OnKeyListener, View.OnClickListener, TextWatcher, View.OnFocusChangeListener
{
    //
    // Constants
    //
    static final String k_strTag = "Cross_JavaKeyboard";

    //
    // Member data
    //
    InputMethodManager m_pInputMgr;
    /**
     * The hidden 1x1 view that takes focus and keyboard input; every listener this class
     * implements is registered on it.
     */
    MyEditText m_pKeyboardTriggerView;
    /**
     * Set by SetText and cleared by the next onTextChanged, so exactly one text change is kept
     * from native code.
     */
    boolean m_bBlockNextChange = false;

    //
    // Constructor/Destructor
    //
    Cross_JavaKeyboard(Activity pParentActivity, float jfviewInsetTop, float jfviewInsetBottom, int jiScreenWidth, int jiScreenHeight)
    {
        //The passed insets are ignored; the trigger view is a 1x1 view at the origin
        float fTop = 0.0f;
        float fLeft = 0.0f;
        int iWidth = 1;
        int iHeight = 1;
        Cross_JavaLog.Debug(k_strTag, "top: " + fTop + " left: " + fLeft + " bottom: " + iHeight + " right: " + iWidth);

        m_pKeyboardTriggerView = new MyEditText(pParentActivity);

        AbsoluteLayout al =  new AbsoluteLayout(pParentActivity);
        // Width and height come out as (int)(1 - 0.0) = 1 each, placed at x 0, y 0.
        AbsoluteLayout.LayoutParams p = new AbsoluteLayout.LayoutParams((int) ( iWidth - fLeft), (int) ( iHeight - fTop), (int) fLeft, (int) fTop);
        al.addView(m_pKeyboardTriggerView, p);
        // The AbsoluteLayout has no parent yet, so getRootView returns the layout itself, which is
        // added over the activity's content at full size.
        pParentActivity.addContentView(al.getRootView(), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        m_pKeyboardTriggerView.setEnabled(true);
        m_pKeyboardTriggerView.setBackgroundColor(16777215);
        m_pKeyboardTriggerView.setTextColor(16777215);
        m_pKeyboardTriggerView.setCursorVisible(false);
        // Registering this object for each listener routes the trigger view's long-press, touch,
        // key, click, text and focus events to the methods below.
        m_pKeyboardTriggerView.setOnLongClickListener(this);
        m_pKeyboardTriggerView.setOnTouchListener(this);
        m_pKeyboardTriggerView.setOnKeyListener(this);
        m_pKeyboardTriggerView.setOnClickListener(this);
        m_pKeyboardTriggerView.addTextChangedListener(this);
        m_pKeyboardTriggerView.setOnFocusChangeListener(this);

        // Used by onKey, onFocusChange and MyEditText to show and hide the keyboard for this
        // view's window.
        m_pInputMgr = (InputMethodManager)pParentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    //
    // Destructor
    //
    public void Cleanup()
    {
        Cross_JavaLog.Debug(k_strTag, "Cleanup");
    }

    //
    // onLongClick
    //
    @Override
    public boolean onLongClick(View pView)
    {
        // Consuming the long press on the trigger view keeps its default long-press handling from
        // running.
        if ( pView == m_pKeyboardTriggerView)
            return true;

        return false;
    }

    //
    // onTouch
    //
    @Override
    public boolean onTouch(View pView, MotionEvent pMotionEvent)
    {
        // A press on the trigger view reports the keyboard active and is consumed, so the view's
        // own touch handling does not get it; other actions pass through.
        if ( pView == m_pKeyboardTriggerView && pMotionEvent.getAction() == MotionEvent.ACTION_DOWN)
        {
            ReportActiveStatus(true);
            return true;
        }

        return false;
    }

    //
    // onKey
    //
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        Cross_JavaLog.Debug(k_strTag, "onKey: keyCode: " + keyCode + " event: " + event);

        if ( v == m_pKeyboardTriggerView)
        {
            // Only the key-down of Enter acts, so the matching key-up does not repeat the hide.
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                if (keyCode== KeyEvent.KEYCODE_ENTER)
                {
                    m_pInputMgr.hideSoftInputFromWindow(m_pKeyboardTriggerView.getWindowToken(), 0);
                    ReportActiveStatus(false);
                    // Setting GONE can drop focus; onFocusChange then sees GONE and neither
                    // toggles the keyboard nor reports inactive a second time.
                    m_pKeyboardTriggerView.setVisibility(View.GONE);
                    return true;
                }
            }
        }

        return false;
    }

    //
    // onClick
    //
    @Override
    public void onClick(View pView)
    {
        // Keeps the cursor at the end of the text, as SetText and ChopText also do.
        m_pKeyboardTriggerView.setSelection(m_pKeyboardTriggerView.getText().length());
    }

    //
    // onTextChanged
    //
    @Override
    public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {	}
    /**
     * Sends the whole current text, not just the changed range, to native code.
     */
    @Override
    public void onTextChanged(CharSequence pString, int iStart, int iBefore, int iCount)
    {
        //Do not report the change caused by SetText
        if ( m_bBlockNextChange)
            m_bBlockNextChange = false;
        else
            Cross_iKeyboard_Callback_OnDirty_Native(pString.toString());
    }
    /**
     * Nothing happens after a change, since onTextChanged has already reported it.
     */
    @Override
    public void afterTextChanged(Editable pString)
    {
    }

    //
    // onFocusChange
    //
    @Override
    public void onFocusChange(View v, boolean bHasFocus)
    {
        if (bHasFocus)
        {
            Cross_JavaLog.Debug(k_strTag, "GOT focus on " + v);

            // On gaining focus the keyboard is forced up and at once hidden, then forced up again
            // 150 ms later on the view's message queue, where the active state is reported true.
            m_pInputMgr.showSoftInput(m_pKeyboardTriggerView, InputMethodManager.SHOW_FORCED);
            m_pInputMgr.hideSoftInputFromWindow(m_pKeyboardTriggerView.getWindowToken(), 0);

            m_pKeyboardTriggerView.postDelayed(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            boolean result = m_pInputMgr.showSoftInput(m_pKeyboardTriggerView, InputMethodManager.SHOW_FORCED);
                            Cross_JavaLog.Debug(k_strTag, "    showSoftInput result: " + result);
                            ReportActiveStatus(true);
                        }
                    }
                    ,
                    150);
        }
        else
        {
            Cross_JavaLog.Debug(k_strTag, "LOST focus on " + v + " windowToken: " + m_pKeyboardTriggerView.getWindowToken());

            // From API 15 on, the keyboard is toggled only while the view is not GONE, because
            // Enter and back have already hidden it, reported inactive and set GONE. Older
            // versions always hide and report.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            {
                if (m_pKeyboardTriggerView.getVisibility() != View.GONE)
                {
                    m_pInputMgr.toggleSoftInput(0, 0);
                    ReportActiveStatus(false);
                }
            }
            else
            {
                m_pInputMgr.hideSoftInputFromWindow(m_pKeyboardTriggerView.getWindowToken(), 0);
                ReportActiveStatus(false);
            }
        }
    }


    //
    // SetEnabled
    //
    public void SetEnabled(boolean jbNewState)
    {
        //If we are enabling and it is gone we need to revive it with empty text
        if ( m_pKeyboardTriggerView.getVisibility() == View.GONE && jbNewState == true)
        {
            Cross_JavaLog.Debug(k_strTag, "SetEnabled: enabling visibility");
            m_pKeyboardTriggerView.setVisibility(View.VISIBLE);
            // This setText is not blocked by m_bBlockNextChange, so native code gets an empty-text
            // change.
            m_pKeyboardTriggerView.setText("");
        }

        // Enabling leaves a visible view as it is, and disabling does not hide it.
        m_pKeyboardTriggerView.setEnabled(jbNewState);
    }

    //
    // SetActive
    //
    public void SetActive(boolean jbNewState)
    {
        // Making the view visible before requestFocus lets a GONE view take focus, and
        // onFocusChange then shows the keyboard. Clearing focus runs the hiding branch of
        // onFocusChange.
        if ( jbNewState)
        {
            m_pKeyboardTriggerView.setVisibility(View.VISIBLE);
            m_pKeyboardTriggerView.requestFocus();
        }
        else
        {
            m_pKeyboardTriggerView.clearFocus();            
        }
    }

    //
    // SetText
    //
    public void SetText(String jstrNewText)
    {
        // Set before setText so the onTextChanged that setText fires sees it and skips the native
        // report.
        m_bBlockNextChange = true;
        m_pKeyboardTriggerView.setText(jstrNewText);
        m_pKeyboardTriggerView.setSelection(m_pKeyboardTriggerView.getText().length());
    }

    //
    // GetText
    //
    public String GetText()
    {
        return m_pKeyboardTriggerView.getText().toString();
    }

    //
    // ChopText
    //
    public boolean ChopText(int jiNewStartPos)
    {
        // Keeps the first jiNewStartPos - 1 characters: with "hello" and 3 the text becomes "he".
        // The flag is not set, so native code is told of the new text. substring throws if the
        // position is below 1 or more than one past the length.
        m_pKeyboardTriggerView.setText(m_pKeyboardTriggerView.getText().toString().substring(0, jiNewStartPos - 1));
        m_pKeyboardTriggerView.setSelection(m_pKeyboardTriggerView.getText().length());

        // Always true; a bad position throws instead of returning false.
        return true;
    }

    //
    // ReportActiveStatus
    //
    private native void Cross_iKeyboard_Callback_Native(boolean lbState);
    /**
     * Declared native, so JNI supplies the bodies. The first takes the active state and the second
     * the whole current text.
     */
    private native void Cross_iKeyboard_Callback_OnDirty_Native(String jstrText);

    private void ReportActiveStatus(boolean lbNewState)
    {
        // Passes the state straight to the native active-state callback.
        if ( lbNewState)
            Cross_iKeyboard_Callback_Native(true);
        else
            Cross_iKeyboard_Callback_Native(false);
    }
    
    //
    // Private member Classes!
    //

    /**
     * EditText that captures the back key to hide the keyboard and asks the IME for no extract UI.
     */
    private class MyEditText extends EditText
    {
        public MyEditText(Context context)
        {
            super(context);
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event)
        {
            // Back is caught before the IME sees it, so the same hide, inactive report and GONE
            // steps as Enter run and the key is consumed; other keys go to the default handling.
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    m_pInputMgr.hideSoftInputFromWindow(m_pKeyboardTriggerView.getWindowToken(), 0);
                    ReportActiveStatus(false);
                    m_pKeyboardTriggerView.setVisibility(View.GONE);
                    return true;
                }
            }

            return super.onKeyPreIme(keyCode, event);
        }


        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs)
        {
            // The EditText's own connection carries the IME's text into this view. The imeOptions
            // value is written into outAttrs after it, so that it is not overwritten.
            InputConnection pConnection = super.onCreateInputConnection(outAttrs);
            // The assignment replaces any imeOptions bits the superclass set, such as an editor
            // action, and leaves only the flag that keeps the IME from opening its own full-screen
            // editor.
            outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;

            return pConnection;
        }
    }
}
