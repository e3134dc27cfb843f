/*
 * Checks the movie player, photo picker, image reader and web view helpers against Robolectric
 * shadows, reading what reached the engine from its logged native calls. Each helper adds views to
 * the activity's content; added() fetches them newest last and child() opens them, so tests pick
 * views by position. Media is a content provider registered under the "media" authority for the
 * picker tests. Its static path links the provider's call() and query() and persists between tests
 * until it is reset. box() builds a 200x100 bordered web view and keeps its four views, and
 * loads() runs one page through start, finish, links and back.
 */
package com.cyrano.crossos_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class Cross_JavaMediaAndWebTest extends EngineTestBase
{
  /**
   * The player the shadow created last, captured by the create listener in play().
   */
  private MediaPlayer m_pMedia;
  private SurfaceView m_pMovieView;
  private View[] m_ppViews;

  /** The views added last to the content, newest last. */
  private View[] added(int iCount)
  {
    ViewGroup pContent = activity.findViewById(android.R.id.content);
    View[] ppViews = new View[iCount];
    // Reads the last iCount children in order; with 5 children and iCount 2 it returns indices 3
    // and 4.
    for (int i = 0; i < iCount; i++)
      ppViews[i] = pContent.getChildAt(pContent.getChildCount() - iCount + i);
    return ppViews;
  }

  private static View child(View pGroup)
  {
    // Casts, so a view that is not a ViewGroup throws ClassCastException.
    return ((ViewGroup) pGroup).getChildAt(0);
  }

  private Cross_JavaMoviePlayer play(int iDurationMs) throws Exception
  {
    // An open descriptor of an empty temp file; the shadow player knows media by data source, not
    // by file content.
    FileDescriptor pFd = new FileInputStream(File.createTempFile("movie", ".mp4")).getFD();
    // Media info is keyed on the same descriptor, offset 8 and length 100 that Play gets. With no
    // duration none is added, the shadow has nothing for that source, and the test expects a
    // failure event.
    if (iDurationMs > 0)
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(pFd, 8, 100), new MediaInfo(iDurationMs, 0));
    // The player refuses calls in a wrong state, as a real one does.
    ShadowMediaPlayer.setCreateListener((pPlayer, pShadow) -> { m_pMedia = pPlayer; pShadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); });
    Cross_JavaMoviePlayer pPlayer = new Cross_JavaMoviePlayer(activity);
    // From these four numbers the test expects layout x 10, y 20, width 330 − 10 = 320 and height
    // 260 − 20 = 240.
    pPlayer.Play(pFd, 8, 100, activity, 20, 10, 260, 330);
    // The movie view is the only child of the newest content child.
    m_pMovieView = (SurfaceView) child(added(1)[0]);
    SurfaceHolder pHolder = shadowOf(m_pMovieView).getFakeSurfaceHolder();
    // The callbacks are fired by hand so the player sees its surface created.
    for (SurfaceHolder.Callback pCallback : shadowOf(m_pMovieView).getFakeSurfaceHolder().getCallbacks())
      pCallback.surfaceCreated(pHolder);
    return pPlayer;
  }

  private List<String> movieEvents()
  {
    return calls("Cross_Movies_EventPacker_Native");
  }

  @Test
  public void moviePlaysInItsRectangleReportsTimePausesAndStopsOnBack() throws Exception
  {
    launch();
    Cross_JavaMoviePlayer pPlayer = play(10000);
    AbsoluteLayout.LayoutParams pParams = (AbsoluteLayout.LayoutParams) m_pMovieView.getLayoutParams();
    assertEquals(Arrays.asList(10, 20, 320, 240), Arrays.asList(pParams.x, pParams.y, pParams.width, pParams.height));
    Locale pLocale = Locale.getDefault();
    // A French default locale during the steps checks that the logged time keeps a dot, as in
    // 0.080000, rather than a comma.
    Locale.setDefault(Locale.FRANCE);
    step(5);
    Locale.setDefault(pLocale);
    assertEquals("Cross_Movies_EventPacker_Native(1, 0.080000)", movieEvents().get(1));
    // To the background and back: the movie's surface is made anew and the movie plays on.
    ShadowSurfaceView.FakeSurfaceHolder pHolder = shadowOf(m_pMovieView).getFakeSurfaceHolder();
    // Each callback sees destroy then create, as a surface does on a trip to the background.
    for (SurfaceHolder.Callback pCallback : pHolder.getCallbacks()) { pCallback.surfaceDestroyed(pHolder); pCallback.surfaceCreated(pHolder); }
    assertEquals(View.VISIBLE, m_pMovieView.getVisibility());
    assertTrue(m_pMedia.isPlaying());
    // SetPaused returns true only when it changes the state, so unpausing a playing movie or
    // pausing a paused one gives false.
    assertFalse(pPlayer.SetPaused(false));
    assertTrue(pPlayer.SetPaused(true));
    assertFalse(m_pMedia.isPlaying());
    assertFalse(pPlayer.SetPaused(true));
    assertTrue(pPlayer.SetPaused(false));
    assertTrue(m_pMedia.isPlaying());
    // The volume is applied to both channels.
    assertTrue(pPlayer.SetVolume(0.25f));
    assertEquals(0.25f, shadowOf(m_pMedia).getLeftVolume(), 0);
    assertEquals(0.25f, shadowOf(m_pMedia).getRightVolume(), 0);
    assertTrue(pPlayer.SetPaused(true));
    // Back on the movie view stops it: after one step exactly one event "2, null" is logged, the
    // view is gone and SetPaused no longer succeeds.
    m_pMovieView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    int iEvents = movieEvents().size();
    step(1);
    assertEquals(iEvents + 1, movieEvents().size());
    assertEquals("Cross_Movies_EventPacker_Native(2, null)", movieEvents().get(iEvents));
    assertEquals(View.GONE, m_pMovieView.getVisibility());
    assertFalse(pPlayer.SetPaused(false));
  }

  @Test
  public void movieCompletesOrFailsAndShutsDown() throws Exception
  {
    launch();
    surfaceView().setFocusable(false);   // no view has focus
    assertNull(activity.getWindow().getCurrentFocus());
    // A 100 ms movie ends within five steps with the same "2, null" event as a stop.
    play(100);
    step(5);
    assertEquals("Cross_Movies_EventPacker_Native(2, null)", movieEvents().get(movieEvents().size() - 1));
    // With no media info the start fails: the last event starts with 3 and the view is hidden, yet
    // SetVolume still succeeds until ShutDown.
    Cross_JavaMoviePlayer pPlayer = play(0);
    assertTrue(movieEvents().get(movieEvents().size() - 1).startsWith("Cross_Movies_EventPacker_Native(3, "));
    assertEquals(View.GONE, m_pMovieView.getVisibility());
    assertTrue(pPlayer.SetVolume(1));
    pPlayer.ShutDown();
    assertFalse(pPlayer.SetVolume(1));
  }

  /** Android's media store: the picked image's row, and the scan of a camera file. */
  public static class Media extends ContentProvider
  {
    static String s_strPath;
    /**
     * Records the argument as the path and answers with a fixed media URI under EXTRA_STREAM.
     */
    public Bundle call(String strMethod, String strArg, Bundle pExtras)
    {
      s_strPath = strArg;
      Bundle pOut = new Bundle();
      pOut.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
      return pOut;
    }
    public Cursor query(Uri pUri, String[] ppCols, String strSel, String[] ppArgs, String strOrder)
    {
      // One DATA column, with a single row holding the recorded path, or no rows when the path is
      // null; the URI and selection are ignored.
      MatrixCursor pCursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
      if (s_strPath != null)
        pCursor.addRow(new Object[] { s_strPath });
      return pCursor;
    }
    public boolean onCreate() { return true; }
    public String getType(Uri pUri) { return null; }
    public Uri insert(Uri pUri, ContentValues pValues) { return null; }
    public int delete(Uri pUri, String strSel, String[] ppArgs) { return 0; }
    public int update(Uri pUri, ContentValues pValues, String strSel, String[] ppArgs) { return 0; }
  }

  /** Registers a picker as it declares itself: a gallery's filter has the type image/*. */
  private Cross_JavaPhotoPicker picker(IntentFilter pFilter) throws Exception
  {
    launch();
    // The surface is created first so picker results are not held back.
    createSurface();
    Robolectric.buildContentProvider(Media.class).create("media");
    Cross_JavaPhotoPicker pPicker = new Cross_JavaPhotoPicker();
    ComponentName pPhotos = new ComponentName("photos", "Photos");
    // Implicit activity starts only match filters that carry the default category, so without it
    // the picker would find no handler.
    pFilter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(pPhotos);
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(pPhotos, pFilter);
    return pPicker;
  }

  @Test
  public void galleryPhotoGivesEngineItsPathOrNullOnCancel() throws Exception
  {
    // A gallery-type filter lets GetLocalPhoto succeed and start request 4096.
    Cross_JavaPhotoPicker pPicker = picker(new IntentFilter(Intent.ACTION_GET_CONTENT, "image/*"));
    assertTrue(pPicker.GetLocalPhoto(activity));
    IntentForResult pStarted = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(4096, pStarted.requestCode);
    assertEquals(Intent.ACTION_GET_CONTENT, pStarted.intent.getAction());
    assertEquals("image/*", pStarted.intent.getType());
    // When the provider has a row for the URI, the engine gets the row's path.
    Media.s_strPath = "/sdcard/DCIM/cat.jpg";
    activity.onActivityResult(4096, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
    Media.s_strPath = null;   // no row: the URI's own path
    activity.onActivityResult(4096, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/9")));
    // A cancel gives null.
    activity.onActivityResult(4096, Activity.RESULT_CANCELED, null);
    // All three results reach the engine in arrival order.
    step(5);
    assertEquals(Arrays.asList("Cross_iPhotoPicker_FoundLocalPhoto_Native(/sdcard/DCIM/cat.jpg)",
                               "Cross_iPhotoPicker_FoundLocalPhoto_Native(/external/images/media/9)",
                               "Cross_iPhotoPicker_FoundLocalPhoto_Native(null)"),
                 calls("Cross_iPhotoPicker_FoundLocalPhoto_Native"));
  }

  @Test
  public void galleryIsRefusedWhenNothingPicksImages()
  {
    launch();
    // With no activity able to pick images, GetLocalPhoto returns false.
    assertFalse(new Cross_JavaPhotoPicker().GetLocalPhoto(activity));
  }

  @Test
  public void cameraPhotoGivesEngineItsPathThenIsDeleted() throws Exception
  {
    Cross_JavaPhotoPicker pPicker = picker(new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
    // A capture filter lets GetCameraPhoto succeed with request 4097.
    assertTrue(pPicker.GetCameraPhoto(activity));
    IntentForResult pStarted = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(4097, pStarted.requestCode);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pStarted.intent.getAction());
    // Media.call recorded the path the picker passed; it names a file already created in a
    // Pictures directory.
    File pFile = new File(Media.s_strPath);
    assertTrue(pFile.exists());
    assertEquals(android.os.Environment.DIRECTORY_PICTURES, pFile.getParentFile().getName());
    activity.onActivityResult(4097, Activity.RESULT_OK, null);
    // A result this picker did not ask for, as after the process was recreated: no path.
    activity.onActivityResult(4097, Activity.RESULT_OK, null);
    step(5);
    assertEquals(Arrays.asList("Cross_iPhotoPicker_GotCameraPhoto_Native(" + pFile.getAbsolutePath() + ")",
                               "Cross_iPhotoPicker_GotCameraPhoto_Native(null)"),
                 calls("Cross_iPhotoPicker_GotCameraPhoto_Native"));
    // The camera file is deleted once its path has been delivered.
    assertFalse(pFile.exists());
  }

  @Test
  public void imageSizeAndPixelsStretchedOrCroppedAboutTheCentre() throws Exception
  {
    // Green edges, red and blue halves of the centre square.
    Bitmap pBmp = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
    // Columns 0–9 and 30–39 are green, 10–19 red and 20–29 blue, in every row.
    pBmp.eraseColor(Color.GREEN);
    for (int y = 0; y < 20; y++)
      for (int x = 10; x < 30; x++)
        pBmp.setPixel(x, y, x < 20 ? Color.RED : Color.BLUE);
    File pFile = File.createTempFile("img", ".png");
    FileOutputStream pOut = new FileOutputStream(pFile);
    pBmp.compress(Bitmap.CompressFormat.PNG, 100, pOut);
    pOut.close();
    // Without this, Robolectric's bitmap factory decodes any path into a bitmap, so the
    // missing-file case would not return null.
    ShadowBitmapFactory.setAllowInvalidImageData(false);
    Cross_JavaPhotoPicker pPicker = new Cross_JavaPhotoPicker();
    String strPath = pFile.getPath();
    // Width goes in the high 16 bits and height in the low ones: 40 << 16 | 20 = 2621460.
    assertEquals(40 << 16 | 20, pPicker.GetImageDimensions(strPath));
    // Here the whole 40x20 image maps onto 4x1, one output pixel per 10 columns: green, red, blue,
    // green.
    assertArrayEquals(new int[] { Color.GREEN, Color.RED, Color.BLUE, Color.GREEN },
                      Arrays.copyOf(pPicker.GetImageBytes(strPath, 4, 1, 1), 4));
    // Here only the centre 20x20 square, columns 10–29, maps onto 2x2, so each row is red then
    // blue.
    assertArrayEquals(new int[] { Color.RED, Color.BLUE, Color.RED, Color.BLUE },
                      Arrays.copyOf(pPicker.GetImageBytes(strPath, 2, 2, 0), 4));
    // A last argument of 2 and an unreadable path both give null.
    assertNull(pPicker.GetImageBytes(strPath, 2, 2, 2));
    assertNull(pPicker.GetImageBytes(strPath + "x", 2, 2, 1));
  }

  private static final String k_strPage = "file:///android_asset/form.html";

  /** A 200x100 box with a stroke of 4, its views: tap catcher, box, web view, spinner. */
  private Cross_JavaWebView box(boolean bDisableViewsBelow)
  {
    // The test expects a 200x100 box, matching 220 − 20 and 110 − 10, placed in the centre of the
    // content rather than at those numbers.
    Cross_JavaWebView pWeb = new Cross_JavaWebView(activity, k_strPage, 10, 110, 20, 220, Color.WHITE,
                                                   Color.RED, 0.8f, 4, true, bDisableViewsBelow, 0, 0);
    m_ppViews = added(4);
    return pWeb;
  }

  private void loads(Cross_JavaWebView pWeb, View pWebView, View pSpinner)
  {
    ShadowWebView pShadow = shadowOf((WebView) pWebView);
    assertEquals(k_strPage, pShadow.getLastLoadedUrl());
    // Starting a page shows the spinner without telling the engine; finishing hides it and reports
    // one DoneLoading.
    pShadow.getWebViewClient().onPageStarted((WebView) pWebView, k_strPage, null);
    assertEquals(View.VISIBLE, pSpinner.getVisibility());
    assertEquals(0, calls("Cross_iWebView_DoneLoading_Native").size());
    pShadow.getWebViewClient().onPageFinished((WebView) pWebView, k_strPage);
    assertEquals(View.INVISIBLE, pSpinner.getVisibility());
    assertEquals(1, calls("Cross_iWebView_DoneLoading_Native").size());
    // A file link is loaded in this web view and reported as handled.
    assertTrue(pShadow.getWebViewClient().shouldOverrideUrlLoading((WebView) pWebView, "file:///b.html"));
    assertEquals("file:///b.html", pShadow.getLastLoadedUrl());
    // Another site opens in the browser, away from the page's Java interface.
    assertTrue(pShadow.getWebViewClient().shouldOverrideUrlLoading((WebView) pWebView, "https://example.com/"));
    assertEquals("file:///b.html", pShadow.getLastLoadedUrl());
    assertEquals(Uri.parse("https://example.com/"), shadowOf(activity).getNextStartedActivity().getData());
    KeyEvent pBack = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
    // Back with history goes back one page and keeps the view.
    pShadow.setCanGoBack(true);
    assertTrue(pWeb.onKey(pWebView, KeyEvent.KEYCODE_BACK, pBack));
    assertEquals(1, pShadow.getGoBackInvocations());
    assertEquals(0, calls("Cross_iWebView_Destroy_Native").size());
    // Back with no history asks the engine to destroy the view; both back presses are consumed.
    pShadow.setCanGoBack(false);
    assertTrue(pWeb.onKey(pWebView, KeyEvent.KEYCODE_BACK, pBack));
    assertEquals(1, pShadow.getGoBackInvocations());
    assertEquals(1, calls("Cross_iWebView_Destroy_Native").size());
  }

  private static ShapeDrawable shape(Cross_JavaWebView pWeb)
  {
    // Reads the private m_pBox drawable by reflection.
    return ReflectionHelpers.getField(pWeb, "m_pBox");
  }

  @Test
  public void boxedWebViewCentresLoadsAndAsksToCloseOnTapOutsideOrBack()
  {
    launch();
    // Centred in the content area, where the box is laid out.
    View pContent = activity.findViewById(android.R.id.content);
    Cross_JavaWebView pWeb = box(true);
    // For a 480-wide content, iX = (480 − 200) / 2 = 140.
    int iX = (pContent.getWidth() - 200) / 2, iY = (pContent.getHeight() - 100) / 2;
    AbsoluteLayout.LayoutParams pBox = (AbsoluteLayout.LayoutParams) child(m_ppViews[1]).getLayoutParams();
    AbsoluteLayout.LayoutParams pView = (AbsoluteLayout.LayoutParams) child(m_ppViews[2]).getLayoutParams();
    // The web view sits 3 pixels inside the box on each side: 200 − 6 = 194 wide and 100 − 6 = 94
    // high.
    assertEquals(Arrays.asList(iX, iY, 200, 100, iX + 3, iY + 3, 194, 94),
                 Arrays.asList(pBox.x, pBox.y, pBox.width, pBox.height, pView.x, pView.y, pView.width, pView.height));
    Paint pStroke = shape(pWeb).getPaint();
    assertEquals(Paint.Style.STROKE, pStroke.getStyle());
    assertEquals(Color.RED, pStroke.getColor());
    loads(pWeb, child(m_ppViews[2]), m_ppViews[3]);
    // With views below disabled the tap catcher consumes this down and asks the engine to destroy;
    // that is the second Destroy, after the one from back in loads().
    MotionEvent pTap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
    assertTrue(child(m_ppViews[0]).dispatchTouchEvent(pTap));
    assertEquals(2, calls("Cross_iWebView_Destroy_Native").size());
    // With views below enabled the same tap is not consumed, but it still asks the engine to
    // destroy.
    box(false);
    assertFalse(child(m_ppViews[0]).dispatchTouchEvent(pTap));
    assertEquals(3, calls("Cross_iWebView_Destroy_Native").size());
  }

  @Test
  public void fullScreenWebViewLoadsOnWhiteAndGoesBack()
  {
    launch();
    // Given only the page and two zeros, the backing covers the whole decor view with a white
    // fill.
    Cross_JavaWebView pWeb = new Cross_JavaWebView(activity, k_strPage, 0, 0);
    ShapeDrawable pBacking = shape(pWeb);
    View pDecor = activity.getWindow().getDecorView();
    assertEquals(new Rect(0, 0, pDecor.getWidth(), pDecor.getHeight()), pBacking.getBounds());
    assertEquals(Color.WHITE, pBacking.getPaint().getColor());
    assertEquals(Paint.Style.FILL, pBacking.getPaint().getStyle());
    // Two views here: a group whose second child is the web view, then the spinner.
    View[] ppViews = added(2);
    loads(pWeb, ((ViewGroup) ppViews[0]).getChildAt(1), ppViews[1]);
    // With no page answering, GetFieldData returns an empty string after sending getField to the
    // page.
    assertEquals("", pWeb.GetFieldData("name"));
    assertEquals("javascript:getField(\"name\")", shadowOf((WebView) ((ViewGroup) ppViews[0]).getChildAt(1)).getLastLoadedUrl());
  }

  /**
   * Written on the engine thread and read only after join.
   */
  private volatile boolean m_bSet;

  @Test
  public void formFieldsGoThroughThePageScript() throws Exception
  {
    launch();
    Cross_JavaWebView pWeb = box(false);
    ShadowWebView pShadow = shadowOf((WebView) child(m_ppViews[2]));
    Cross_JavaWebView.MyJavaScriptInterface pPage =
        (Cross_JavaWebView.MyJavaScriptInterface) pShadow.getJavascriptInterface("default_jscript_iface");
    // SetFieldData blocks, so it runs on its own thread while this one plays the part of the page.
    Thread pEngine = new Thread(() -> m_bSet = pWeb.SetFieldData("name", "O'Neil \"Jr\""));
    pEngine.start();
    // Quotes in the value are escaped for the script inside a double-quoted argument: ' becomes \'
    // and " becomes \".
    String strCall = "javascript:setField(\"name\",\"O\\'Neil \\\"Jr\\\"\")";
    // Waits up to 100 × 10 ms for the call to reach the web view.
    for (int i = 0; i < 100 && !strCall.equals(pShadow.getLastLoadedUrl()); i++)
      Thread.sleep(10);
    assertEquals(strCall, pShadow.getLastLoadedUrl());
    // The page's answer releases the waiting call, which then returns true.
    pPage.setOperationResult("O'Neil \"Jr\"", true);
    pEngine.join(3000);
    assertTrue(m_bSet);
    assertEquals("", pWeb.GetFieldData("name"));
    assertEquals("javascript:getField(\"name\")", pShadow.getLastLoadedUrl());
    // formIsReady from another thread is not passed on at once; the engine call arrives only when
    // idle() runs the main looper.
    Thread pBridge = new Thread(() -> pPage.formIsReady());
    pBridge.start();
    pBridge.join();
    assertEquals(0, calls("Cross_iWebView_FormReady_Native").size());
    idle();
    assertEquals(1, calls("Cross_iWebView_FormReady_Native").size());
  }

  @Test
  public void destroyHidesTheWebViewItsBoxTapCatcherAndSpinner()
  {
    launch();
    Cross_JavaWebView pWeb = box(false);
    // Destroy hides the inner view of all four groups and the spinner itself.
    pWeb.Cross_iWebView_Destroy();
    for (View pView : m_ppViews)
      assertEquals(View.GONE, child(pView).getVisibility());
    assertEquals(View.GONE, m_ppViews[3].getVisibility());
  }
}
