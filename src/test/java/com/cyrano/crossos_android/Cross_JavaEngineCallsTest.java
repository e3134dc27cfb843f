/*
 * Robolectric tests that drive Cross_JavaHelper's static functions and the keyboard and
 * message-box classes on a launched activity. The outcome is read through Robolectric shadows and
 * through the native calls that the test base records. Work done on worker threads or posted to
 * the main looper is awaited by idling the looper between 20 ms sleeps, for up to 250 rounds,
 * before asserting. The asserts rely on a 320 by 470 activity, the en_US locale, version name 1.0
 * and version code 1.
 */
package com.cyrano.crossos_android;

import static com.cyrano.crossos_android.Cross_JavaHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AlarmManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextPaint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;

/** The jobs the engine gives the helper, keyboard and message boxes, called as the engine calls them. */
public class Cross_JavaEngineCallsTest extends EngineTestBase
{

  /** Idles the main looper until the engine got strLine (worker threads post to it). */
  private void waitFor(String strLine) throws Exception
  {
    // Runs at most 250 rounds of 20 ms, about 5 s. Each round idles first, so tasks the worker
    // posted run before the next check. The assert that follows names the missing line.
    for (int i = 0; i < 250 && !engine().contains(strLine); i++) { idle(); Thread.sleep(20); }
    assertTrue(strLine, engine().contains(strLine));
  }

  /** The arguments of each call the engine got, e.g. [1, 2]. */
  private String args(String strMethod)
  {
    // Strips the method name and the closing parentheses from the list's text. Calls recorded as
    // "M(1)" and "M(2)" become "[1, 2]".
    return calls(strMethod).toString().replace(strMethod + "(", "").replace(")", "");
  }

  /** The newest alert dialog showing, once a worker thread or a posted task showed it. */
  private AlertDialog latestAlert() throws Exception
  {
    AlertDialog pDialog;
    int i = 0;
    // The first pass sleeps 0 ms and later passes sleep 20 ms. ProgressDialogs are skipped because
    // they are AlertDialogs too. The loop gives up after 250 rounds even if no dialog is showing.
    do { idle(); pDialog = ShadowAlertDialog.getLatestAlertDialog(); Thread.sleep(i++ == 0 ? 0 : 20); }
    while (i < 250 && (pDialog instanceof ProgressDialog || !pDialog.isShowing()));
    return pDialog;
  }

  private File file(String strName) throws Exception
  {
    // Creates an empty file under the cache dir, making parent folders first: "wipe/sub/b.txt"
    // also makes wipe/sub. An existing file is truncated to zero bytes.
    File pFile = new File(activity.getCacheDir(), strName);
    pFile.getParentFile().mkdirs();
    new FileOutputStream(pFile).close();
    return pFile;
  }

  @Test
  public void deviceAndAppFactsAreReported() throws Exception
  {
    launch();
    assertEquals("en_US", Cross_GetLocale(activity));
    assertEquals("1.0", Cross_GetVersionName(activity));
    assertEquals(1, Cross_GetVersionCode(activity));
    assertEquals(Build.VERSION.SDK_INT, Cross_AndroidVersion());
    assertEquals(Build.MANUFACTURER, Cross_GetDeviceManufacturer());
    // The emulator check responds to the manufacturer: once the manufacturer reads "unknown", the
    // device counts as an emulator.
    assertFalse(Cross_IsEmulator());
    ShadowBuild.setManufacturer("unknown");
    assertTrue(Cross_IsEmulator());

    // Works out independently whether any non-loopback IPv4 address exists, so the test holds on
    // hosts with or without a network. The helper must return null exactly when there is none.
    boolean bHasV4 = false;
    for (NetworkInterface pIf : Collections.list(NetworkInterface.getNetworkInterfaces()))
      for (InetAddress pAddr : Collections.list(pIf.getInetAddresses()))
        bHasV4 |= pAddr instanceof Inet4Address && !pAddr.isLoopbackAddress();
    InetAddress pIp = Cross_GetLocalIPAddress();
    assertEquals(bHasV4, pIp != null);
    assertTrue(pIp == null || (pIp instanceof Inet4Address && !pIp.isLoopbackAddress() && NetworkInterface.getByInetAddress(pIp) != null));

    assertFalse(Cross_IsCameraAvailable(activity));
    shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    assertTrue(Cross_IsCameraAvailable(activity));

    DisplayMetrics pDM = activity.getResources().getDisplayMetrics();
    // DPI is density times 160, while the per-axis values come straight from xdpi and ydpi.
    assertEquals(pDM.density * 160, Cross_GetDPI(activity), 0);
    assertEquals(pDM.xdpi, Cross_GetDPI_X(activity), 0);
    assertEquals(pDM.ydpi, Cross_GetDPI_Y(activity), 0);
    assertEquals(320, Cross_GetActivityWidth(activity));
    assertEquals(470, Cross_GetActivityHeight(activity));
    // The ratio is width over height: 320/470 ≈ 0.681.
    assertEquals(320f / 470f, Cross_GetActivityRatio(activity), 0);

    assertTrue(Cross_IsNaturalDeviceOrientationPortrait(activity));
    assertEquals(0, Cross_GetDeviceRotation(activity));
    // A 90-degree display rotation changes the reported rotation and also makes the
    // natural-portrait check false, so that check depends on the current rotation.
    shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
    assertEquals(90, Cross_GetDeviceRotation(activity));
    assertFalse(Cross_IsNaturalDeviceOrientationPortrait(activity));

    // XOR is linear and the bytes come back swapped, the device's mark being f(0)
    int iDevice = Cross_MakeUnique(activity, 0);
    assertNotEquals(0, iDevice);
    // Worked example: f(x) = reverseBytes(x) ^ f(0). Here 0x80FF7F01 reverses to 0x017FFF80, which
    // is XORed with the device mark.
    assertEquals(Integer.reverseBytes(0x80FF7F01) ^ iDevice, Cross_MakeUnique(activity, 0x80FF7F01));
  }

  @Test
  public void foldersAndFilesAreFoundWipedAndScanned() throws Exception
  {
    launch();
    // Pictures maps to the public external folder. Music is not handled and gives null.
    assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString(), Cross_GetSpecialDir(DIRECTORY_PICTURES));
    assertNull(Cross_GetSpecialDir(DIRECTORY_MUSIC));
    assertEquals(activity.getExternalCacheDir().toString(), Cross_GetTempCacheDir(activity));

    File pDirect = file("wipe/a.txt");
    File pDeep = file("wipe/sub/b.txt");
    // Wiping a folder removes only its direct files: a.txt goes and sub/b.txt stays. Given a file
    // path instead of a folder, nothing is removed.
    Cross_WipeDir(pDirect.getParent());
    assertFalse(pDirect.exists());
    assertTrue(pDeep.exists());
    Cross_WipeDir(pDeep.getPath());
    assertTrue(pDeep.exists());

    String strObb = Environment.getExternalStorageDirectory() + "/Android/obb/com.cyrano.crossos_android/";
    // Names follow main.version.package.obb. main.2 alone gives null while main.1 is found, so
    // only version 1 matches. Purging removes main.1 and leaves main.2.
    File pMain = new File(strObb + "main.1.com.cyrano.crossos_android.obb");
    File pNewer = new File(strObb + "main.2.com.cyrano.crossos_android.obb");
    pMain.getParentFile().mkdirs();
    pNewer.createNewFile();
    assertNull(Cross_CheckObb(activity, OBB_MAIN));
    pMain.createNewFile();
    assertEquals(pMain.getPath(), Cross_CheckObb(activity, OBB_MAIN));
    assertNull(Cross_CheckObb(activity, OBB_PATCH));
    assertTrue(Cross_PurgeObb(activity, OBB_MAIN));
    assertFalse(pMain.exists());
    assertTrue(pNewer.exists());

    File pPhoto = file("photo.png");
    Cross_AddPhotoToGallery(activity, pPhoto.getPath());
    // A missing file sends no broadcast, so only one scan intent is recorded, the one for the
    // existing photo.
    Cross_AddPhotoToGallery(activity, pPhoto.getPath() + ".missing");
    Intent pScan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
    assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, pScan.getAction());
    assertEquals(Uri.fromFile(pPhoto), pScan.getData());
    assertEquals(1, shadowOf(activity.getApplication()).getBroadcastIntents().size());
  }

  @Test
  public void messageBoxShowsFromAWorkerThread() throws Exception
  {
    launch();
    Thread pWorker = new Thread(() -> Cross_JavaMessageBox(activity, "Title", "Text"));
    pWorker.start();
    pWorker.join();
    AlertDialog pDialog = latestAlert();
    assertEquals("Title", shadowOf(pDialog).getTitle());
    assertEquals("Text", shadowOf(pDialog).getMessage());
    assertTrue(shadowOf(pDialog).isCancelable());
  }

  @Test
  public void emailAndBrowserAreStarted()
  {
    launch();
    Cross_JDoEmail(activity, "Subj", "<b>Hi</b> there", "/sdcard/a.png");
    ShadowActivity.IntentForResult pMail = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(4098, pMail.requestCode);
    assertEquals(Intent.ACTION_SEND, pMail.intent.getAction());
    assertEquals("Subj", pMail.intent.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("Hi there", pMail.intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    assertEquals(Uri.parse("file:///sdcard/a.png"), pMail.intent.getParcelableExtra(Intent.EXTRA_STREAM));
    Cross_JDoEmail(activity, "Subj", "Body", null);
    // With a null attachment path, no EXTRA_STREAM is added.
    assertFalse(shadowOf(activity).getNextStartedActivityForResult().intent.hasExtra(Intent.EXTRA_STREAM));

    shadowOf(activity).clearNextStartedActivities();
    Cross_JLaunchBrowser(activity, "http://127.0.0.1/x");
    Intent pView = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, pView.getAction());
    assertEquals(Uri.parse("http://127.0.0.1/x"), pView.getData());
    Cross_JLaunchBrowser(activity, null);
    // checkActivities(true) makes an intent that no activity handles fail as it would on a device.
    // The helper must absorb that failure and start nothing, as the null that follows shows.
    shadowOf(activity.getApplication()).checkActivities(true);
    Cross_JLaunchBrowser(activity, "http://127.0.0.1/x");
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void subtitlesSitBottomCentreAndShrinkToFit()
  {
    launch();
    // Robolectric's Paint measures one pixel per character at any size: measure as a font would.
    final TextPaint pFont = new TextPaint() {
      // Width is characters × size / 2, so at size 40 "Hello" measures 100 px and fits the 320 px
      // screen.
      @Override public float measureText(String s) { return s.length() * getTextSize() / 2; }
    };
    TextView pTv = new TextView(activity) {
      @Override public TextPaint getPaint() { return pFont; }
    };
    Cross_JInitSubtitlesTextView(activity, pTv, 0, 0, 40, 1, Color.GRAY, 2);
    Cross_SetTextViewString(pTv, "Hello");
    assertEquals(40, pTv.getTextSize(), 0);
    String strLong = "A subtitle line that is far too long for the screen";
    Cross_SetTextViewString(pTv, strLong);
    // The 51-character line would measure 1020 px at size 40. The expected size floor(640/51) = 12
    // makes it 306 px, within 320.
    assertEquals(Math.floor(640f / strLong.length()), pTv.getTextSize(), 0);
    assertEquals(strLong, Cross_GetTextViewString(pTv));

    idle();
    int[] pAt = new int[2];
    pTv.getLocationInWindow(pAt);
    // Centred horizontally, so 2·x + width = 320, allowing 1 px for rounding. The bottom edge sits
    // at the 470 px activity height.
    assertEquals(320, 2 * pAt[0] + pTv.getWidth(), 1);
    assertEquals(470, pAt[1] + pTv.getHeight());
    Cross_JDestroySubtitlesTextView(pTv);
    assertEquals(View.GONE, pTv.getVisibility());
  }

  @Test
  public void forceExitAndForceRestartEndTheProcess()
  {
    launch();
    Cross_ForceExit(activity);
    assertTrue(activity.isFinishing());
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));

    // Reset so the next kill check sees only the kill from ForceRestart.
    ShadowProcess.reset();
    Cross_ForceRestart(activity);
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    // ForceRestart also schedules an alarm whose PendingIntent starts Cross_JavaMain, which
    // relaunches the app after the kill.
    ShadowAlarmManager.ScheduledAlarm pAlarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    Intent pRelaunch = shadowOf(pAlarm.operation).getSavedIntent();
    assertTrue(shadowOf(pAlarm.operation).isActivity());
    assertEquals(Cross_JavaMain.class.getName(), pRelaunch.getComponent().getClassName());
  }

  @Test
  public void keyboardShowsReportsTypingAndHides()
  {
    launch();
    InputMethodManager pIme = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    Cross_JavaKeyboard pKeyboard = new Cross_JavaKeyboard(activity, 0, 0, 320, 470);
    ViewGroup pContent = activity.findViewById(android.R.id.content);
    // The keyboard's layout is the last child added to the content view, and its EditText is that
    // layout's first child.
    EditText pEdit = (EditText) ((ViewGroup) pContent.getChildAt(pContent.getChildCount() - 1)).getChildAt(0);
    // Raising needs both enable and activate, followed by 150 ms of main-looper time so delayed
    // work runs.
    Runnable pRaise = () -> { pKeyboard.SetEnabled(true); pKeyboard.SetActive(true); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150)); };

    pRaise.run();
    assertTrue(shadowOf(pIme).isSoftInputVisible());
    assertEquals("[true]", args("Cross_iKeyboard_Callback_Native"));
    pEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_H));
    pEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_I));
    pEdit.onCreateInputConnection(new EditorInfo()).commitText("!", 1);   // the soft keyboard types
    pKeyboard.SetText("hello");
    assertEquals("hello", pKeyboard.GetText());
    pKeyboard.ChopText(3);
    // Each edit reports the whole text: typed "h", then "hi", then the committed "hi!".
    // SetText("hello") reports nothing, and chopping 3 characters from it gives "he".
    assertEquals("[h, hi, hi!, he]", args("Cross_iKeyboard_Callback_OnDirty_Native"));

    // Enter hides the soft keyboard, Back before the IME hides it too, and so does
    // SetActive(false). Each show and each hide is reported as true or false.
    pEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    assertFalse(shadowOf(pIme).isSoftInputVisible());
    pRaise.run();
    assertTrue(shadowOf(pIme).isSoftInputVisible());
    pEdit.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertFalse(shadowOf(pIme).isSoftInputVisible());
    pRaise.run();
    pKeyboard.SetActive(false);
    assertFalse(shadowOf(pIme).isSoftInputVisible());
    assertEquals("[true, false, true, false, true, false]", args("Cross_iKeyboard_Callback_Native"));
  }

  @Test
  public void mboxButtonsSendNegOrPos() throws Exception
  {
    launch();
    new Cross_JavaMBox(activity, "EXIT_PROMPT", "INSTALLER_DONE", "EXIT_PROMPT_YES", "EXIT_PROMPT_NO");
    AlertDialog pDialog = latestAlert();
    // Resource names are looked up: EXIT_PROMPT becomes the custom title and INSTALLER_DONE
    // becomes the message.
    assertEquals("Do you want to exit?", ((TextView) shadowOf(pDialog).getCustomTitleView()).getText().toString());
    assertEquals("Installation complete", shadowOf(pDialog).getMessage());
    // Back does not dismiss the box; only a button closes it.
    pDialog.onBackPressed();
    assertTrue(pDialog.isShowing());
    pDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertFalse(pDialog.isShowing());

    new Cross_JavaMBox(activity, "EXIT_PROMPT", "INSTALLER_DONE", "EXIT_PROMPT_YES", "EXIT_PROMPT_NO");
    latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle();
    // Positive was clicked first and sent 2, then negative sent 1.
    assertEquals("[2, 1]", args("Cross_MBox_Button_Native"));

    AlertDialog pLast = ShadowAlertDialog.getLatestAlertDialog();
    // An unknown resource name shows no dialog, so the latest dialog is still the earlier one.
    new Cross_JavaMBox(activity, "EXIT_PROMPT", "NO_SUCH_STRING", "EXIT_PROMPT_YES", "EXIT_PROMPT_NO");
    idle();
    assertSame(pLast, ShadowAlertDialog.getLatestAlertDialog());
  }

  private AlertDialog themed(int iStyle, int iW, int iH) throws Exception
  {
    File pPng = file("banner.png");
    FileOutputStream pOut = new FileOutputStream(pPng);
    // Writes a real PNG of the given size so the banner scaling can be measured.
    Bitmap.createBitmap(iW, iH, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, pOut);
    pOut.close();
    new Cross_JavaMBoxWTheme(activity, iStyle, "Title", pPng.toURI().toURL().toString(), "Prompt", "Yes", "No", 0);
    return latestAlert();
  }

  private static boolean lightTheme(AlertDialog pDialog)
  {
    TypedValue pValue = new TypedValue();
    // isLightTheme resolves to nonzero only in a light theme, which tells which theme the dialog
    // was built with.
    pDialog.getContext().getTheme().resolveAttribute(android.R.attr.isLightTheme, pValue, true);
    return pValue.data != 0;
  }

  @Test
  public void themedMBoxShowsTheScaledBannerAndSendsItsButtons() throws Exception
  {
    launch();
    AlertDialog pDialog = themed(Cross_JavaMBoxWTheme.kMessageBoxTheme_Light, 640, 480);
    ViewGroup pLayout = (ViewGroup) ((ViewGroup) shadowOf(pDialog).getView()).getChildAt(0);
    assertEquals("Title", ((TextView) pLayout.getChildAt(0)).getText().toString());
    assertEquals(Color.BLACK, ((TextView) pLayout.getChildAt(2)).getCurrentTextColor());
    assertTrue(lightTheme(pDialog));
    assertEquals("Prompt", ((TextView) pLayout.getChildAt(2)).getText().toString());
    Bitmap pBanner = ((BitmapDrawable) ((ImageView) pLayout.getChildAt(1)).getDrawable()).getBitmap();
    assertEquals(188, pBanner.getWidth());   // 30% of 470 high
    // 640 by 480 scaled to height 470 × 0.3 = 141 keeps the 4:3 shape, so the width is 188.
    assertEquals(141, pBanner.getHeight());
    pDialog.onBackPressed();
    assertTrue(pDialog.isShowing());
    pDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

    pDialog = themed(Cross_JavaMBoxWTheme.kMessageBoxTheme_Dark, 1000, 100);
    pLayout = (ViewGroup) ((ViewGroup) shadowOf(pDialog).getView()).getChildAt(0);
    assertFalse(lightTheme(pDialog));
    pBanner = ((BitmapDrawable) ((ImageView) pLayout.getChildAt(1)).getDrawable()).getBitmap();
    assertEquals(256, pBanner.getWidth());   // 80% of 320 wide
    // 1000 by 100 at width 256 keeps the 10:1 shape, so the height is 25.6, truncated to 25. The
    // wide image is bounded by width and the tall one by height.
    assertEquals(25, pBanner.getHeight());
    pDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle();
    // Each button sends its event followed by a null argument: positive sends 1 and negative sends
    // 2.
    assertEquals("[1, null, 2, null]", args("Cross_MBox_EventPacker_Native"));
  }

  @Test
  public void themedMBoxSendsErrorsAfterItsDelay() throws Exception
  {
    launch();
    long lStart = System.nanoTime();
    new Cross_JavaMBoxWTheme(activity, 0, "T", "nope", "P", "Y", "N", 0.5f);
    // A URL with no scheme fails with the "no protocol" message and is reported as event 3 after
    // the 0.5 s delay.
    waitFor("Cross_MBox_EventPacker_Native(3, no protocol: nope)");
    // The check uses 450 ms rather than 500 to allow for timer slack.
    assertTrue(System.nanoTime() - lStart >= 450_000_000L);

    File pMissing = new File(activity.getCacheDir(), "missing.png");
    new Cross_JavaMBoxWTheme(activity, 0, "T", pMissing.toURI().toURL().toString(), "P", "Y", "N", 0);
    // A missing file reports event 3 with a message that starts with its path.
    waitFor("Cross_MBox_EventPacker_Native(3, " + pMissing.getPath());

    // Makes Robolectric refuse undecodable data, so the empty file fails to decode as it would on
    // a device and reports "not an image".
    ShadowBitmapFactory.setAllowInvalidImageData(false);
    String strEmpty = file("empty.png").toURI().toURL().toString();
    new Cross_JavaMBoxWTheme(activity, 0, "T", strEmpty, "P", "Y", "N", 0);
    waitFor("Cross_MBox_EventPacker_Native(3, not an image: " + strEmpty + ")");
  }
}
