/*
 * Builds an Android WebView on top of an Activity's existing content, either inside a centered
 * rounded box with a stroked border or full-screen over a white backdrop, and reports its events
 * to native code. A constructor stacks the views with addContentView, registers
 * MyJavaScriptInterface, creates the Handler and then loads the URL. MyWebViewClient shows the
 * spinner while a page loads and calls the native done-loading callback when it finishes. The Back
 * key and taps outside the box call the native destroy callback. SetFieldData and GetFieldData run
 * a page function through a javascript: URL, then poll the interface for the result the page
 * reports.
 */
package com.cyrano.crossos_android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.concurrent.Semaphore;

import org.apache.commons.lang.StringEscapeUtils;

public class Cross_JavaWebView implements View.OnKeyListener, View.OnTouchListener {
	//This java class stores webview objects. One instance per webview.
	final class MyJavaScriptInterface {
		// Set by the page's script thread and polled by the caller's thread.
		public volatile boolean m_bReady = false;
		
		/**
		 * One fair permit. CallJavaScriptFunction takes it with tryAcquire, so a second call made
		 * while one is still waiting returns the empty string at once instead of blocking.
		 */
		public Semaphore m_pSemaphore = new Semaphore(1, true);

		/**
		 * Reset to empty, with m_bReady false, before each call, so a result left over from an
		 * earlier call is never read as the new one.
		 */
		private String m_strResult = "";

		/**
		 * Not synchronized. setOperationResult writes this string before the volatile m_bReady, so
		 * a thread that has seen m_bReady become true also sees the matching string.
		 */
		public String getOperationResult() {
			return m_strResult;
		}

		/**
		 * Called by the page's script to hand back a result. Passing bReady true ends the polling
		 * loop in CallJavaScriptFunction.
		 */
		public synchronized void setOperationResult(String strResult,
				boolean bReady) {
			m_strResult = strResult;
			m_bReady = bReady;
		}

		/**
		 * Called from the page's script thread. Posting to m_pHandler makes the native callback
		 * run on the thread whose Looper the Handler was created on, which is the constructing
		 * thread.
		 */
		public void formIsReady() {
			m_pHandler.post(new Runnable() {
				@Override
				public void run() {
					Cross_iWebView_FormReady_Native();
				}
			});
		}
	}

	// This view draws the box shape.
	class MyView extends View {
		public MyView(Context pContext) {
			super(pContext);
		}

		// Respond to a draw event by displaying the shape.
		@Override
		public void onDraw(Canvas pCanvas) {
			// m_pBox gets its shape, bounds and paint in whichever constructor ran: a stroked
			// rounded rectangle for the boxed view, a white filled rectangle for the full-screen
			// one.
			m_pBox.draw(pCanvas);
		}
	}

	/**
	 * One instance per WebView. It keeps navigation on the first page's host and drives the
	 * loading spinner.
	 */
	class MyWebViewClient extends WebViewClient {
		// Loads the URL in the current WebView if it is on the host of the page that was opened,
		// where scripts reach the Java interface; a link to another site opens in the browser.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Hosts are compared with TextUtils.equals, so two null hosts also count as the same
			// site. For example, every link on the host of m_strDestUrl loads in place.
			if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(m_strDestUrl).getHost()))
				view.loadUrl(url);
			else
				Cross_JavaHelper.Cross_JLaunchBrowser((Activity) view.getContext(), url);
			// Always true, so the WebView never loads the URL on its own; the branch above has
			// already decided where it goes.
			return true;
		}

		// Display progress bar when a page starts loading.
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Cross_JavaLog.Debug(k_strTag, "page load STARTED: " + url);

			// The container is full-screen and on top, so it is shown along with the bar while a
			// page loads.
			m_pProgressBar.setVisibility(View.VISIBLE);
			m_pLayoutContainer.setVisibility(View.VISIBLE);
		}

		// Hide progress bar and call native callback when a page load is complete.
		@Override
		public void onPageFinished(WebView view, String url) {
			Cross_JavaLog.Debug(k_strTag, "page load FINISHED: " + url);

			m_pProgressBar.setVisibility(View.INVISIBLE);
			m_pLayoutContainer.setVisibility(View.INVISIBLE);

			// Runs after every finished page, not only the first, including pages reached through
			// links or goBack.
			Cross_iWebView_DoneLoading_Native();
		}
	}


	
	private static final String k_strTag = "Cross_JavaWebView";

	//*************** MEMBER VARIABLES ***************
	private WebView m_pWebView = null;

	private MyWebViewClient m_pViewClient = null;

	/**
	 * Created only by the boxed constructor, so it stays null for a full-screen view;
	 * Cross_iWebView_Destroy checks for null.
	 */
	private View m_pTransView = null;

	private ShapeDrawable m_pBox = null;

	private MyView m_pBoxView = null;

	/**
	 * May be null if nothing had focus when the view was built.
	 */
	private View m_pOldFocus = null;

	private ProgressBar m_pProgressBar = null;

	private RelativeLayout m_pLayoutContainer = null;

	/**
	 * Set only by the boxed constructor; the full-screen view keeps false.
	 */
	private boolean m_bDisableViewsBelow = false;

	private MyJavaScriptInterface m_pJScriptIface = null;

	/**
	 * Created after the script interface is registered but before loadUrl, so it exists before the
	 * page can call formIsReady.
	 */
	private Handler m_pHandler = null;

	/**
	 * Kept so MyWebViewClient can compare each link's host with the host of the first page.
	 */
	private String m_strDestUrl = null;

	/*
	 * This constructor is for use when the native side needs the webview to be
	 * scaled to fit in the screen.
	 * Creates a webview object and displays it in the native application. The native
	 * application should call this method every time it opens a webview.
	 * 
	 * @param left				Left side of transparent box, in world units.
	 * @param right				Right side of transparent box, in world units.
	 * @param top				Top side of transparent box, in world units.
	 * @param bottom			Bottom side of transparent box, in world units.
	 * @param bkgCol			WebView background color.
	 * @param strokeCol			Transparent box stroke color.
	 * @param fraction			Fraction of screen to fill with the box.
	 * @param cornerRadius		Radius of box corner curvature, in world units.
	 * @param scaleToFit		If the HTML page fits in the webview or not.
	 * @param disableViewsBelow	If the transparent view should disable views below of not.
	 * @param totalScreenX      The width of the parent Activity.
	 * @param totalScreenY      The height of the parent Activity.
	 * @return					Nothing.
	 */
	Cross_JavaWebView(Activity pActivity ,String destUrl , float top, int bottom, float left, int right, int bkgCol,
			int strokeCol, float fraction, float cornerRadius, boolean scaleToFit, boolean disableViewsBelow, int totalScreenX, int totalScreenY) {
		Cross_JavaLog.Debug(k_strTag, "Constructor: called");

		Cross_JavaLog.Debug(k_strTag, "destURL: " + destUrl + " top: " + top
				+ " bottom: " + bottom + " left: " + left + " right: " + right);

		m_bDisableViewsBelow = disableViewsBelow;
		m_strDestUrl = destUrl;

		// The stroke width is taken from cornerRadius, so a larger radius also thickens the border
		// and narrows the WebView inset below.
		float fStrokeWidth = cornerRadius;

		// Create the WebView.
		m_pWebView = new WebView(pActivity);

		// Set up a custom client to get progress notifications for
		// the WebView.
		m_pViewClient = new MyWebViewClient();

		//Create the transparent surface that catches taps outside the box.
		m_pTransView = new View(pActivity);
		
		// Handle links without firing up a browser.
		m_pWebView.setWebViewClient(m_pViewClient);

		// Listen for the Back key.
		m_pWebView.setOnKeyListener(this);

		// Enable JavaScript and plugins.
		m_pWebView.getSettings().setJavaScriptEnabled(true);
		m_pWebView.getSettings().setPluginsEnabled(true);

		// Disable autocompletion of form data
		m_pWebView.getSettings().setSaveFormData(false);

		// An initial scale of 1 with a wide viewport and overview mode starts the page zoomed out
		// to fit the WebView's width.
		if (scaleToFit) {
			// Scale the HTML page to fit in the WebView.
			m_pWebView.setInitialScale(1);
			m_pWebView.getSettings().setUseWideViewPort(true);
			m_pWebView.getSettings().setLoadWithOverviewMode(true);
		}

		// Calculate the offsets that center the box on the screen.
		int liDispWidth = pActivity.getWindow().getDecorView().getWidth();
		// These are the decor view's laid-out size; before the first layout they are 0, and the
		// offsets are computed from that.
		int liDispHeight = pActivity.getWindow().getDecorView().getHeight();

		// Shifts world coordinates so the box is centered. Example: display width 800, left 100,
		// right 500: (800 - 400) / 2 - 100 = 100, so the box's x is offsetX + left = 200, leaving
		// 200 on each side.
		int offsetX = (int) ((liDispWidth - (right - left)) / 2) - (int) left;
		int offsetY = (int) ((liDispHeight - (bottom - top)) / 2) - (int) top;

		// Add a transparent full-screen view that catches taps outside the box.
		AbsoluteLayout al_transV = new AbsoluteLayout(pActivity);
		// Fills the screen from (0, 0), so any tap not handled by a view stacked above reaches
		// m_pTransView.
		AbsoluteLayout.LayoutParams params_transV = new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.FILL_PARENT,
				AbsoluteLayout.LayoutParams.FILL_PARENT, 0, 0);
		al_transV.addView(m_pTransView, params_transV);
		// Views added later draw on top. The order here, backdrop, then box, then WebView, then
		// spinner, means taps inside the box reach the WebView and taps outside it reach the
		// backdrop.
		pActivity.addContentView(al_transV.getRootView(),
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
		// Only the backdrop gets the touch listener, which gives onTouch its v == m_pTransView
		// case.
		m_pTransView.setOnTouchListener(this);

		// Create and show the transparent area.
		m_pBoxView = new MyView(pActivity);

		// Eight values give an x and a y radius for each of the four corners.
		float[] fRadii = { cornerRadius, cornerRadius, cornerRadius,
				cornerRadius, cornerRadius, cornerRadius, cornerRadius,
				cornerRadius };

		// Create the shape using the given corner radius.
		m_pBox = new ShapeDrawable(new RoundRectShape(fRadii, null, null));

		// Set parameters for the corners of the transparent shape so that the
		// whole of its stroke is visible.
		m_pBox.setBounds(new Rect((int) (fStrokeWidth / 2),
				(int) (fStrokeWidth / 2), (int) (right - left - fStrokeWidth
						/ 2), (int) (bottom - top - fStrokeWidth / 2)));
		// The bounds are inset by half the stroke because a stroke is centered on the path. With
		// width 400 and stroke 10 the bounds run from 5 to 395, and the stroke covers 0 to 400,
		// all inside the view.
		m_pBox.getPaint().setColor(strokeCol);
		m_pBox.getPaint().setStyle(Paint.Style.STROKE);
		m_pBox.getPaint().setStrokeWidth(fStrokeWidth);

		// Store the window's current focused view so that the focus can be restored
		// when a Cross_iWebView_Destroy function call is received. Ask the new WebView 
		// to take the focus.
		m_pOldFocus = pActivity.getWindow().getCurrentFocus();
		// Taken after the old focus is saved, so Cross_iWebView_Destroy can give focus back.
		m_pWebView.requestFocus();

		AbsoluteLayout al_box = new AbsoluteLayout(pActivity);
		// The box view has the box's size and is placed at the centered position worked out above.
		AbsoluteLayout.LayoutParams params_box = new AbsoluteLayout.LayoutParams(
				(int) (right - left), (int) (bottom - top),
				(int) (offsetX + left), (int) (offsetY + top));

		al_box.addView(m_pBoxView, params_box);

		pActivity.addContentView(al_box.getRootView(),
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		// Set webview's background color so that it is visible before any HTML
		// is displayed.
		m_pWebView.setBackgroundColor(bkgCol);

		// Use an absolute layout to position the WebView correctly.
		AbsoluteLayout al_wv = new AbsoluteLayout(pActivity);
		// The WebView sits inside the stroke and overlaps it by one pixel on each side. With width
		// 400 and stroke 10 it is 382 wide and starts 9 in from the box's left edge, covering the
		// stroke's innermost pixel.
		AbsoluteLayout.LayoutParams params_wv = new AbsoluteLayout.LayoutParams(
				(int) (right - left - 2.0f * fStrokeWidth + 2.0f),
				(int) (bottom - top - 2.0f * fStrokeWidth + 2.0f),
				(int) (offsetX + left + fStrokeWidth - 1.0f),
				(int) (offsetY + top + fStrokeWidth - 1.0f));

		al_wv.addView(m_pWebView, params_wv);

		pActivity.addContentView(al_wv, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// Define a waiting dialog that shows until the URL has been fully
		// loaded.
		m_pProgressBar = new ProgressBar(pActivity, null,
				android.R.attr.progressBarStyleInverse);

		// Place the progress bar at the center of the screen.
		m_pLayoutContainer = new RelativeLayout(pActivity);
		m_pLayoutContainer.setGravity(Gravity.CENTER);
		m_pLayoutContainer.addView(m_pProgressBar,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		// Added last, so the spinner draws over everything. It stays visible until onPageFinished
		// hides it.
		pActivity.addContentView(m_pLayoutContainer,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
		
		m_pJScriptIface = new MyJavaScriptInterface();
		// The page reaches the interface under this name to report results and readiness.
		m_pWebView.addJavascriptInterface(m_pJScriptIface,
				"default_jscript_iface");
		m_pHandler = new Handler();

		// Loading starts only after the views, the interface and the Handler exist, so callbacks
		// find every field set.
		m_pWebView.loadUrl(destUrl);

	}

	/*
	 * This constructor is for use when the native side needs the webview to be displayed full-screen. 
	 * Creates a webview object and displays it in the native application. The native
	 * application should call this method every time it opens a webview.
	 * 
	 * @param totalScreenX      The width of the parent Activity.
	 * @param totalScreenY      The height of the parent Activity.
	 * 
	 * @return					Nothing.
	 */
	Cross_JavaWebView(Activity pActivity ,String destUrl , int totalScreenX, int totalScreenY) {
		// This path creates no backdrop view, leaves m_bDisableViewsBelow false and keeps the
		// default form-data setting.
		m_strDestUrl = destUrl;

		// Create the WebView.
		m_pWebView = new WebView(pActivity);

		// Set up a custom client to get progress notifications for
		// the WebView.
		m_pViewClient = new MyWebViewClient();

		// Handle links without firing up a browser.
		m_pWebView.setWebViewClient(m_pViewClient);

		// Listen for the Back key.
		m_pWebView.setOnKeyListener(this);

		// Enable JavaScript and plugins.
		m_pWebView.getSettings().setJavaScriptEnabled(true);
		m_pWebView.getSettings().setPluginsEnabled(true);

		// Use a wide viewport and zoom out to overview mode.
		m_pWebView.getSettings().setUseWideViewPort(true);
		m_pWebView.getSettings().setLoadWithOverviewMode(true);

		// Store the window's current focused view so that the focus can be restored
		// when a Cross_iWebView_Destroy function call is received. Ask the new WebView 
		// to take the focus.
		m_pOldFocus = pActivity.getWindow().getCurrentFocus();
		m_pWebView.requestFocus();

		// Create a white background box covering the whole screen.
		m_pBoxView = new MyView(pActivity);
		// A plain rectangle sized to the decor view and filled white, so nothing of the Activity
		// shows around the page.
		m_pBox = new ShapeDrawable(new RectShape());
		m_pBox.setBounds(new Rect(0, 0, pActivity.getWindow().getDecorView().getWidth(),
				pActivity.getWindow().getDecorView().getHeight()));
		m_pBox.getPaint().setColor(Color.WHITE);
		m_pBox.getPaint().setStyle(Paint.Style.FILL);


		FrameLayout fl = new FrameLayout(pActivity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		// The box view is added first so it lies under the WebView, which is centered with its own
		// size.
		fl.addView(m_pBoxView);
		fl.addView(m_pWebView, params);
		pActivity.addContentView(fl.getRootView(),
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));

		// Define a waiting dialog that shows until the URL has been fully
		// loaded.
		m_pProgressBar = new ProgressBar(pActivity, null,
				android.R.attr.progressBarStyleInverse);

		// Place the progress bar at the center of the screen.
		m_pLayoutContainer = new RelativeLayout(pActivity);
		m_pLayoutContainer.setGravity(Gravity.CENTER);
		m_pLayoutContainer.addView(m_pProgressBar,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
		pActivity.addContentView(m_pLayoutContainer,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));

		// The page's script interface, as in the boxed view, for GetFieldData and SetFieldData.
		m_pJScriptIface = new MyJavaScriptInterface();
		m_pWebView.addJavascriptInterface(m_pJScriptIface,
				"default_jscript_iface");
		m_pHandler = new Handler();

		// As in the boxed constructor, the load starts only after everything it may call back into
		// is set up.
		m_pWebView.loadUrl(destUrl);
	}

	/*
	 * Hides the transparent box and the WebView.
	 * 
	 * @return	Nothing.
	 */
	public void Cross_iWebView_Destroy() {

		// Only hides the views; they stay in the Activity's content. The GONE check makes repeated
		// calls do nothing.
		Cross_JavaLog.Debug(k_strTag, "Destroy: called");

		// Check to ensure the form hasn't already been removed.
		if (m_pWebView.getVisibility() != View.GONE) {

			// Hide the WebView and transparent box.
			m_pWebView.setVisibility(View.GONE);
			// These views are absent in the full-screen case, hence the null checks.
			if (m_pBoxView != null)
				m_pBoxView.setVisibility(View.GONE);
			if (m_pTransView != null)
				m_pTransView.setVisibility(View.GONE);

			// If a view had previously been focused, set focus back to that
			// view. Hide the progress dialog.
			if (m_pOldFocus != null)
				m_pOldFocus.requestFocus();

			// Hidden even if a load is still in progress, so a later onPageFinished only sets
			// INVISIBLE on views already gone.
			m_pProgressBar.setVisibility(View.GONE);
			m_pLayoutContainer.setVisibility(View.GONE);

		}

	}


	/*
	 * Sets the value of a given field.
	 * 
	 * @param strField	Name of the field.
	 * @param strValue	Value to set the field to.
	 * 
	 * @return	True if success, false if failure
	 */
	public boolean SetFieldData(String strField, String strValue) {
		// Arguments go to the page's setField in this order: field name, then value.
		String[] arr = { strField, strValue };

		String strResult = CallJavaScriptFunction("setField", arr);
		// True only when the string the page reports back equals strValue exactly; a timeout or a
		// busy semaphore gives the empty string instead.
		boolean result = strValue.equals(strResult);
		Cross_JavaLog.Debug(k_strTag, "SetFieldData: returning: " + result);
		return result;
	}
	
	/*
	 * Gets field data.
	 * 
	 * @param strFieldName	Name of the field for which the data is for.
	 * 
	 * @return	Field data as a string.
	 */
	public String GetFieldData(String strFieldName) {
		String[] arr = { strFieldName };
		// Returns the empty string both when the page reports an empty value and when the call
		// times out or finds the semaphore busy.
		String strResult = CallJavaScriptFunction("getField", arr);
		Cross_JavaLog.Debug(k_strTag, "GetFieldData: returning: " + strResult);
		return strResult;
	}

	/*
	 * Creates a call to call a JS function and waits for the result.
	 * 
	 * @param strFunction		JS function to be called.
	 * @param strArguments	Array of arguments to be passed. The
	 * arguments are passed to JS as quoted strings.
	 * 
	 * @return	The result of the operation, if successful. An empty string otherwise.
	 */
	private String CallJavaScriptFunction(String strFunction, String[] strArguments) {
		// Does not block: if another call holds the permit, the else branch returns the empty
		// string.
		if (m_pJScriptIface.m_pSemaphore.tryAcquire()) {
			m_pJScriptIface.setOperationResult("", false);

			StringBuilder sb = new StringBuilder();
			sb.append("javascript:");
			// escapeJavaScript escapes quotes and backslashes, so each argument stays inside its
			// double-quoted literal. Example: getField with a"b builds
			// javascript:getField("a\"b").
			sb.append(StringEscapeUtils.escapeJavaScript(strFunction));
			sb.append("(");
			for (int i = 0; i < strArguments.length; ++i) {
				sb.append("\"");
				sb.append(StringEscapeUtils.escapeJavaScript(strArguments[i]));
				sb.append("\"");
				// Adds a comma between arguments but none after the last; an empty array gives
				// "()".
				if (i != strArguments.length-1) {
					sb.append(",");
				}
			}
			sb.append(")");

			Cross_JavaLog.Debug(k_strTag,"CallJavaScriptFunction: " + sb.toString());

			// A javascript: URL runs the built call in the current page instead of navigating.
			m_pWebView.loadUrl(sb.toString());

			// Wait up to 20 * 100 ms for the script to report its result.
			int iCounter = 0;
			// Polls every 100 ms for at most 20 rounds, about two seconds. m_bReady is volatile,
			// so the page thread's write is seen here.
			while (iCounter < 20 && !m_pJScriptIface.m_bReady) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Log.w(k_strTag,e.getMessage());
					// Restoring the interrupt flag makes each later sleep throw at once, so the
					// loop runs out its remaining rounds without waiting.
					Thread.currentThread().interrupt();
				}
				++iCounter;
			}

			String strResult = "";
			if (!m_pJScriptIface.m_bReady) {
				Cross_JavaLog.Debug(k_strTag,"CallJavaScriptFunction: timed out waiting for operation to complete");
				// The permit is released on this path too, so a timeout does not lock out later
				// calls.
				m_pJScriptIface.m_pSemaphore.release();
				return strResult;
			}
			else {
				strResult = m_pJScriptIface.getOperationResult();
			}
			m_pJScriptIface.m_pSemaphore.release();
			return strResult;
		}
		else {
			Cross_JavaLog.Debug(k_strTag,"CallJavaScriptFunction: could not acquire the semaphore");
			return "";
		}
	}

	// This function is invoked when a key is pressed.
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean retVal = false;

		// Only the key release acts. The press returns false and is not consumed.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_UP)) {

			// Go to the previous page in the form if possible, otherwise destroy
			// the form.
			if (m_pWebView.canGoBack()) {
				// Steps back through this WebView's own history before closing the whole view.
				m_pWebView.goBack();
			} else {
				// At the start of history the native side is asked to close the view.
				Cross_iWebView_Destroy_Native();
			}

			// Consume the key event.
			retVal = true;
		}

		return retVal;
	}

	// This function is invoked when the user touches a view this listener is attached to.
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Starts as true, so a touch on the box view itself is consumed and does nothing else.
		boolean retVal = true;

		// Any tap outside the transparent area hides the WebView.
		if (v != m_pBoxView) {
			Cross_JavaLog.Error(k_strTag, "onTouch: called");

			Cross_iWebView_Destroy_Native();

			// If the transparent background was tapped at, consume the tap only
			// if disable views below was set.
			retVal = (v == m_pTransView && m_bDisableViewsBelow);
		}

		return retVal;
	}

	/**
	 * Implemented in the native library; JNI binds them by this class's package, class and method
	 * names.
	 */
	private native void Cross_iWebView_Destroy_Native();
	private native void Cross_iWebView_DoneLoading_Native();
	private native void Cross_iWebView_FormReady_Native();

}
