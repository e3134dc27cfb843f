/*
 * Builds a black vertical layout holding a text, a progress bar running 0 to 100, and a row of two
 * buttons, then attaches it to the activity's content. Clicks go through one listener to whichever
 * Runnable is current for that button. The Runnables and button labels can be swapped later, so
 * the same box serves the retry/cancel phase and a later one. setIndeterminate and the enable
 * setters touch the views directly and have no Activity to post through.
 */
package com.cyrano.crossos_android;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * The installer's box: an optional background image, a text, a progress bar and two buttons,
 * "Retry" and "Cancel", shown over the activity when constructed. The methods that take an
 * Activity may be called from any thread and do their work on the UI thread; the others are called
 * on it.
 */
public class Cross_JavaProgressBox implements View.OnClickListener
{
	private static final String TAG = "Cross_JavaProgressBox";

	private LinearLayout m_pLayout;
	private TextView m_pText;
	private ProgressBar m_pProgressBar;
	private Button m_pPosButton;
	private Button m_pNegButton;

	/**
	 * These are the current actions for the two buttons. Either may be null, and then a click on
	 * that button does nothing.
	 */
	private Runnable m_rpPositive;
	private Runnable m_rpNegative;

	Cross_JavaProgressBox(final Activity pActivity, Runnable rpPositive, Runnable rpNegative)
	{
		m_rpPositive = rpPositive;
		m_rpNegative = rpNegative;

		m_pLayout = new LinearLayout(pActivity);
		m_pLayout.setOrientation(LinearLayout.VERTICAL);
		m_pLayout.setGravity(Gravity.CENTER);
		m_pLayout.setBackgroundColor(Color.BLACK);

		m_pText = new TextView(pActivity);
		m_pText.setTextColor(Color.WHITE);
		m_pText.setGravity(Gravity.CENTER_HORIZONTAL);
		m_pLayout.addView(m_pText);

		// Progress runs from 0 to 100 and starts indeterminate.
		m_pProgressBar = new ProgressBar(pActivity, null, android.R.attr.progressBarStyleHorizontal);
		m_pProgressBar.setMax(100);
		m_pProgressBar.setIndeterminate(true);
		m_pLayout.addView(m_pProgressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout pButtons = new LinearLayout(pActivity);
		pButtons.setGravity(Gravity.CENTER_HORIZONTAL);
		m_pPosButton = new Button(pActivity);
		m_pPosButton.setText("Retry");
		// Retry stays disabled until the owner calls setPositiveEnabled(true).
		m_pPosButton.setEnabled(false);
		m_pPosButton.setOnClickListener(this);
		pButtons.addView(m_pPosButton);
		m_pNegButton = new Button(pActivity);
		m_pNegButton.setText("Cancel");
		m_pNegButton.setOnClickListener(this);
		pButtons.addView(m_pNegButton);
		m_pLayout.addView(pButtons);

		// The attach is posted, so the layout appears only after the UI thread runs this task.
		// Until then CleanUp finds no parent and removes nothing.
		pActivity.runOnUiThread(new Runnable() {
			public void run() {
				pActivity.addContentView(m_pLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		});
	}

	public void onClick(View pView)
	{
		// Any view other than the Retry button picks the negative action. The Runnable is read at
		// click time, so setNewPosRunnable and setNewNegRunnable take effect on the next click.
		Runnable rpAction = (pView == m_pPosButton) ? m_rpPositive : m_rpNegative;
		if (rpAction != null)
			rpAction.run();
	}

	public void CleanUp()
	{
		// getParent is null when the attach task has not run yet or the box was already removed,
		// so a repeated call does nothing more.
		ViewGroup pParent = (ViewGroup) m_pLayout.getParent();
		if (pParent != null)
			pParent.removeView(m_pLayout);
	}

	public void setBackgroundImage(final Activity pActivity, final String strPathToAsset)
	{
		pActivity.runOnUiThread(new Runnable() {
			public void run() {
				try
				{
					// A missing or unreadable asset lands in the catch, is logged, and leaves the
					// black background as it was.
					InputStream pStream = pActivity.getAssets().open(strPathToAsset);
					m_pLayout.setBackground(new BitmapDrawable(pActivity.getResources(), BitmapFactory.decodeStream(pStream)));
					pStream.close();
				}
				catch (IOException e)
				{
					Cross_JavaLog.Error(TAG, "setBackgroundImage: " + e.getMessage());
				}
			}
		});
	}

	public void setText(Activity pActivity, String strText)
	{
		showText(pActivity, m_pText, strText);
	}

	/** The string resource of that name, followed by strAppend when there is one. */
	public void setTextFromResources(Activity pActivity, String strResName, String strAppend)
	{
		// A null strAppend adds nothing. ("LOADING", " 2/3") shows the resource text followed by "
		// 2/3", and ("LOADING", null) shows the resource text alone.
		setText(pActivity, getString(pActivity, strResName) + (strAppend != null ? strAppend : ""));
	}

	public void setProgress(Activity pActivity, final int iProgress)
	{
		pActivity.runOnUiThread(new Runnable() {
			public void run() {
				// This does not clear indeterminate mode. The owner calls setIndeterminate(false)
				// for the value to show.
				m_pProgressBar.setProgress(iProgress);
			}
		});
	}

	public void setIndeterminate(boolean bIndeterminate)
	{
		m_pProgressBar.setIndeterminate(bIndeterminate);
	}

	public void setPositiveEnabled(boolean bEnabled)
	{
		m_pPosButton.setEnabled(bEnabled);
	}

	public void setNegativeEnabled(boolean bEnabled)
	{
		m_pNegButton.setEnabled(bEnabled);
	}

	public void setNewPosRunnable(Runnable rpPositive)
	{
		m_rpPositive = rpPositive;
	}

	public void setNewNegRunnable(Runnable rpNegative)
	{
		m_rpNegative = rpNegative;
	}

	public void setNewPosButtonTextFromRes(Activity pActivity, String strResName)
	{
		showText(pActivity, m_pPosButton, getString(pActivity, strResName));
	}

	public void setNewNegButtonTextFromRes(Activity pActivity, String strResName)
	{
		showText(pActivity, m_pNegButton, getString(pActivity, strResName));
	}

	private void showText(Activity pActivity, final TextView pView, final String strText)
	{
		pActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The text and both button labels all pass through here, because Button extends
				// TextView.
				pView.setText(strText);
			}
		});
	}

	private static String getString(Activity pActivity, String strResName)
	{
		// Looks the name up among the app's string resources at runtime. An unknown name gives id
		// 0, and getString then throws Resources.NotFoundException.
		return pActivity.getString(pActivity.getResources().getIdentifier(strResName, "string", pActivity.getPackageName()));
	}
}
