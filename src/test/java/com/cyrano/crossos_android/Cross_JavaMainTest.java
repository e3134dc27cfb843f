/*
 * Drives the main activity through Robolectric and checks what reaches the engine by reading the
 * engine's text log of native calls. start() launches with a fixed pid and takes the activity's
 * handle from the last glue load; log() then strips that handle, so expected lines do not depend
 * on it. Each test feeds one kind of input and compares the logged calls in order: lifecycle,
 * surface callbacks, touches built by ev(), keys, sensors, activity results, views, configuration
 * or a crash. ticks() measures whether the update timer ran across a number of steps.
 */
package com.cyrano.crossos_android;

import static android.view.MotionEvent.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

public class Cross_JavaMainTest extends EngineTestBase
{
  /**
   * The engine's handle for this activity, taken from the last glue load; log() strips it, so
   * log() is only meaningful after start().
   */
  private String h;

  /**
   * Pins the pid so the kill checks compare against a known process, then launches. The handle is
   * the text after the last "> " of the newest loadCrossGlueNative line, so a line ending in "->
   * 7" gives "7".
   */
  private void start()
  {
    ShadowProcess.setPid(4242);
    launch();
    List<String> pLoads = calls("loadCrossGlueNative");
    String l = pLoads.get(pLoads.size() - 1);
    h = l.substring(l.lastIndexOf("> ") + 2);
  }

  /** The engine's lines for these methods in order, with this activity's handle taken out. */
  private List<String> log(String... ppNames)
  {
    List<String> pOut = new ArrayList<String>();
    for (String l : engine().split("\n"))
      for (String n : ppNames)
        if (l.startsWith("Cross_App: " + n + "Native("))
          pOut.add(l.substring(11).replace("Native(" + h + ", ", "(").replace("Native(" + h + ")", "()"));
    return pOut;
  }

  /**
   * Returns how many update-timer calls happened during step(iTasks), so zero means the timer did
   * not run in that window.
   */
  private int ticks(int iTasks)
  {
    int i = calls("onUpdateTimerNative").size();
    step(iTasks);
    return calls("onUpdateTimerNative").size() - i;
  }

  /**
   * Builds an event from x,y pairs, one pointer per pair with ids 0, 1 and so on; because n =
   * xy.length / 2, an odd last value is ignored. Down time and event time are both now; meta
   * state, buttons, device, edge flags, source and flags are 0, and precision is 1.
   */
  private MotionEvent ev(int iAction, float... xy)
  {
    int n = xy.length / 2;
    PointerProperties[] pp = new PointerProperties[n];
    PointerCoords[] pc = new PointerCoords[n];
    for (int i = 0; i < n; i++) {
      pp[i] = new PointerProperties(); pp[i].id = i;
      pc[i] = new PointerCoords(); pc[i].x = xy[2 * i]; pc[i].y = xy[2 * i + 1];
    }
    long t = SystemClock.uptimeMillis();
    return MotionEvent.obtain(t, t, iAction, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  /**
   * Touches are dispatched to the surface view, not the activity, so they take the view's touch
   * handling.
   */
  private void send(MotionEvent e) { surfaceView().dispatchTouchEvent(e); }

  private void tap(float x, float y)
  {
    send(ev(ACTION_DOWN, x, y));
    // A 60 ms press between down and up, measured on the shadow clock, so the gap is exact.
    ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(60));
    send(ev(ACTION_UP, x, y));
  }


  @Test
  public void lifecycleReachesTheEngineWithItsHandleAndTheSavedStateComesBack()
  {
    start();
    // The wake lock taken at launch; the test expects it held only while the activity is resumed.
    PowerManager.WakeLock pLock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(pLock.isHeld());
    controller.pause();
    assertFalse(pLock.isHeld());   // the screen may go off in the background
    controller.resume();
    assertTrue(pLock.isHeld());
    Bundle pState = new Bundle();
    // A full teardown with a saved state: every callback must appear once in this order, with the
    // glue unloaded last.
    controller.pause().saveInstanceState(pState).stop().destroy();
    assertFalse(pLock.isHeld());
    assertEquals(asList("onStart()", "onResume()", "onPause()", "onResume()", "onPause()", "onSaveInstanceState()", "onStop()", "onDestroy()", "unloadCrossGlue()"),
                 log("onStart", "onResume", "onPause", "onSaveInstanceState", "onStop", "onDestroy", "unloadCrossGlue"));

    // Recreating with the saved bundle makes a second glue load, whose line reports the size of
    // the state saved under "android:native_state"; a 12-byte state would read ", 12 bytes) -> ".
    controller = Robolectric.buildActivity(Cross_JavaMain.class).setup(pState);
    activity = controller.get();
    List<String> pLoads = calls("loadCrossGlueNative");
    assertTrue(pLoads.get(1).contains(", " + pState.getByteArray("android:native_state").length + " bytes) -> "));
  }

  @Test
  public void surfaceCallbacksReachTheEngineAndTheTimerRunsOnlyWhileTheSurfaceLives()
  {
    start();
    createSurface();
    // Format 4 and 320x240 are passed straight through, and the log shows them unchanged.
    holder().emitSurfaceChanged(4, 320, 240);
    // Only Callback2 callbacks can take a redraw request, so only those are asked.
    for (SurfaceHolder.Callback c : holder().getCallbacks())
      if (c instanceof SurfaceHolder.Callback2)
        ((SurfaceHolder.Callback2) c).surfaceRedrawNeeded(holder());
    // The timer runs while the surface lives and the activity is resumed, stops on pause and stop,
    // runs again after start and resume, and stops for good once the surface is destroyed.
    assertTrue(ticks(3) > 0);
    controller.pause().stop();
    assertEquals(0, ticks(3));
    controller.start().resume();
    assertTrue(ticks(3) > 0);
    destroySurface();
    assertEquals(0, ticks(3));
    // Each surface callback reaches the engine exactly once, logged with a null holder.
    assertEquals(asList("onSurfaceCreated(null)", "onSurfaceChanged(null, 4, 320, 240)", "onSurfaceRedrawNeeded(null)", "onSurfaceDestroyed(null)"),
                 log("onSurfaceCreated", "onSurfaceChanged", "onSurfaceRedrawNeeded", "onSurfaceDestroyed"));
  }

  @Test
  public void touchesReachTheEngineAsTapsDragsPointersAndCancel()
  {
    start();
    // A second of clock time before the taps, and another before the drag, separates the three
    // gestures in time.
    ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
    tap(10, 20);
    // The same point is tapped again 60 ms after the first lift; the expected log gives the two
    // taps different onTouch codes, 4 then 5.
    tap(10, 20);
    ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
    send(ev(ACTION_DOWN, 1, 2));
    MotionEvent pMove = ev(ACTION_MOVE, 5, 6);
    // addBatch makes (7, 8) the current sample and keeps (5, 6) as history, so the engine sees
    // both positions of one move.
    pMove.addBatch(SystemClock.uptimeMillis(), 7, 8, 1, 1, 0);
    send(pMove);
    // The pointer index in the action bits names pointer 1, at (30, 40), going down while pointer
    // 0 stays at (7, 8); the matching up follows.
    send(ev(ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT), 7, 8, 30, 40));
    send(ev(ACTION_POINTER_UP | (1 << ACTION_POINTER_INDEX_SHIFT), 7, 8, 30, 40));
    // The cancel is expected as onTouch code 3 with all coordinates zeroed.
    send(ev(ACTION_CANCEL, 7, 8));
    assertEquals(asList("onMultiTouch(0, 10.0, 20.0, 90)", "onTouch(0, true, false, 10.0, 20.0, 0.0, 0.0)",
        "onMultiTouch(0, 10.0, 20.0, 91)", "onTouch(4, true, false, 10.0, 20.0, 0.0, 0.0)", "onTouch(1, false, false, 10.0, 20.0, 0.0, 0.0)",
        "onMultiTouch(0, 10.0, 20.0, 90)", "onTouch(0, true, false, 10.0, 20.0, 0.0, 0.0)",
        "onMultiTouch(0, 10.0, 20.0, 91)", "onTouch(5, true, false, 10.0, 20.0, 0.0, 0.0)", "onTouch(1, false, false, 10.0, 20.0, 0.0, 0.0)",
        "onMultiTouch(0, 1.0, 2.0, 90)", "onTouch(0, true, false, 1.0, 2.0, 0.0, 0.0)",
        "onTouch(2, true, false, 5.0, 6.0, 0.0, 0.0)", "onMultiTouch(0, 5.0, 6.0, 93)",
        "onMultiTouch(0, 7.0, 8.0, 93)", "onTouch(2, true, false, 7.0, 8.0, 0.0, 0.0)",
        "onMultiTouch(1, 30.0, 40.0, 90)", "onTouch(-1, true, true, 7.0, 8.0, 30.0, 40.0)",
        "onMultiTouch(1, 30.0, 40.0, 91)", "onTouch(-1, true, false, 7.0, 8.0, 30.0, 40.0)",
        "onMultiTouch(0, 7.0, 8.0, 92)", "onTouch(3, false, false, 0.0, 0.0, 0.0, 0.0)"), log("onTouch", "onMultiTouch"));
  }

  @Test
  public void keysReachTheEngineAndBackAsksBeforeShuttingDown()
  {
    start();
    // Key A down on the surface view reaches the engine as one onKey line with KEYCODE_A (29) and
    // its character 97.
    surfaceView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
    assertEquals(asList("onKey(0, 29, 97, null)"), log("onKey"));
    // Back through the activity, down then up, opens the exit question.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Do you want to exit?", shadowOf(d).getMessage().toString());
    assertEquals("No", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    // Declining dismisses the dialog and leaves the activity running.
    d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle();
    assertFalse(d.isShowing());
    assertFalse(activity.isFinishing());
    // A back down on the surface view alone is enough to open the question again.
    surfaceView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    d = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Yes", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    // Nothing is torn down before the answer.
    assertEquals(asList(), log("onDestroy"));
    // Accepting tears down in this order: destroy, one more timer update, glue unload. It then
    // finishes the activity and kills the process pinned in start().
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(asList("onDestroy()", "onUpdateTimer()", "unloadCrossGlue()"), log("onDestroy", "onUpdateTimer", "unloadCrossGlue"));
    assertTrue(activity.isFinishing());
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }

  @Test
  public void sensorsTheDeviceHasReportUntilPausedAndAgainAfterResume()
  {
    start();
    // The shadow manager gets only an accelerometer and a rotation-vector sensor, and after
    // enabling indices 0 to 2 the test expects a listener on each of these two.
    ShadowSensorManager sm = shadowOf((SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE));
    Sensor pAcc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    Sensor pAtt = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
    sm.addSensor(pAcc);
    sm.addSensor(pAtt);
    for (int i = 0; i < 3; i++)
      activity.EnableSensor(i);
    assertTrue(sm.hasListener(activity, pAcc) && sm.hasListener(activity, pAtt));
    sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(pAcc, new float[] {1, 2, 3}).build(), pAcc);
    // A rotation vector with z and w of 0.7071 is a 90-degree turn about z. The test expects the
    // second reported value to be -π/2 within 1e-4, and the third and fourth to sum to zero.
    sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(pAtt, new float[] {0, 0, 0.70710677f, 0.70710677f}).build(), pAtt);
    List<String> pLines = calls("onSensorChangedNative");
    assertEquals("onSensorChangedNative(0, 1.0, 2.0, 3.0)", pLines.get(0));
    // Keeps only digits, minus signs, dots and commas, then splits on commas;
    // "onSensorChangedNative(1, -1.5708, 0.0, 0.0)" becomes "1,-1.5708,0.0,0.0".
    String[] a = pLines.get(1).replaceAll("[^-0-9.,]", "").split(",");
    assertEquals("1", a[0]);
    assertEquals(-Math.PI / 2, Double.parseDouble(a[1]), 1e-4);
    assertEquals(0, Double.parseDouble(a[2]) + Double.parseDouble(a[3]), 1e-4);
    // Exactly one native call per event, so nothing else reported.
    assertEquals(2, pLines.size());
    // Pausing drops both listeners and resuming puts both back.
    controller.pause();
    assertFalse(sm.hasListener(activity, pAcc) || sm.hasListener(activity, pAtt));
    controller.resume();
    assertTrue(sm.hasListener(activity, pAcc) && sm.hasListener(activity, pAtt));
  }

  @Test
  public void listenersAndThePhotoPickerGetResultsOnceTheSurfaceLives()
  {
    start();
    final List<String> pGot = new ArrayList<String>();
    Cross_JavaListeners.ActivityResult r = new Cross_JavaListeners.ActivityResult() {
      public void Process_ActivityResult(int iCode, int iResult, Intent pData) { pGot.add("result " + iCode); }
    };
    Cross_JavaListeners.Pauseable p = new Cross_JavaListeners.Pauseable() {
      public void Process_Pause() { pGot.add("pause"); }
      public void Process_Resume() { pGot.add("resume"); }
    };
    // Registered listeners see every activity result code and every pause and resume until they
    // are unregistered.
    activity.RegisterActivityResult(r);
    activity.RegisterPauseable(p);
    controller.pause().resume();
    // A picker must exist before the result arrives; with it, a cancelled result 4096 becomes a
    // FoundLocalPhoto call with null.
    Cross_JavaPhotoPicker pPicker = new Cross_JavaPhotoPicker();
    activity.onActivityResult(4096, Activity.RESULT_CANCELED, null);
    // Without a surface the result waits: after three steps only pause and resume have arrived.
    step(3);
    assertEquals(asList("pause", "resume"), pGot);
    // Once the surface exists, the held result reaches both the listener and the engine.
    createSurface();
    step(3);
    assertEquals(asList("pause", "resume", "result 4096"), pGot);
    assertEquals(asList("Cross_iPhotoPicker_FoundLocalPhoto_Native(null)"), calls("Cross_iPhotoPicker_FoundLocalPhoto_Native"));

    // The path is set directly, without starting a capture; with the surface alive, result 4097
    // reaches the engine at once with this path.
    pPicker.mCurrentCameraPhotoPath = "/sdcard/p.jpg";
    activity.onActivityResult(4097, Activity.RESULT_OK, null);
    assertEquals(asList("Cross_iPhotoPicker_GotCameraPhoto_Native(/sdcard/p.jpg)"), calls("Cross_iPhotoPicker_GotCameraPhoto_Native"));
    // Code 5 reaches the listener but neither photo call, so the count of both stays at 2.
    activity.onActivityResult(5, Activity.RESULT_OK, null);
    assertEquals(2, log("Cross_iPhotoPicker_FoundLocalPhoto_", "Cross_iPhotoPicker_GotCameraPhoto_").size());
    // After unregistering, neither the later pause and resume nor the last result is recorded.
    activity.UnregisterActivityResult(r);
    activity.UnregisterPauseable(p);
    controller.pause().resume();
    activity.onActivityResult(4096, Activity.RESULT_OK, null);
    assertEquals(asList("pause", "resume", "result 4096", "result 4097", "result 5"), pGot);
  }

  @Test
  public void engineViewsGoOverTheSurfaceAndAway()
  {
    start();
    createSurface();
    View v = new View(activity);
    // The test expects the view inside a container that is the content's second child.
    activity.AddView(v, new ViewGroup.LayoutParams(10, 10));
    ViewGroup pContent = activity.findViewById(android.R.id.content);
    assertSame(pContent.getChildAt(1), v.getParent());
    // To the background and back, as on Home: the view comes back over the new surface.
    controller.pause();
    destroySurface();
    controller.stop().restart().resume();
    createSurface();
    // The new surface does not add another container: the content still has two children, with the
    // view in the second.
    assertEquals(2, pContent.getChildCount());
    assertSame(pContent.getChildAt(1), v.getParent());
    // Removing detaches the view from its parent.
    activity.RemoveView(v);
    assertNull(v.getParent());
    Cross_JavaHelper.Cross_SetSurfaceSize(320, 240);
  }

  @Test
  public void configurationLowMemoryAndFocusReachTheEngine()
  {
    start();
    // Copies the configuration so the activity's own object is not changed in place.
    Configuration c = new Configuration(activity.getResources().getConfiguration());
    c.orientation = Configuration.ORIENTATION_LANDSCAPE;
    controller.configurationChange(c);
    // A language change comes with a layout direction change; both reach the same activity.
    c.setLocale(java.util.Locale.FRANCE);
    controller.configurationChange(c);
    // The same activity object after both changes, so neither change recreated it.
    assertSame(activity, controller.get());
    activity.onLowMemory();
    controller.windowFocusChanged(false);
    assertEquals(asList("onConfigurationChanged()", "onConfigurationChanged()", "onLowMemory()", "onWindowFocusChanged(false)"),
                 log("onConfigurationChanged", "onLowMemory", "onWindowFocusChanged"));
  }

  @Test
  public void nativeCrashStartsTheHandlerThatEndsThisProcess() throws Exception
  {
    start();
    // Looked up by reflection because the method is not public; invoking it on the activity starts
    // the crash handler.
    java.lang.reflect.Method m = Cross_JavaMain.class.getDeclaredMethod("onNativeCrash");
    m.setAccessible(true);
    m.invoke(activity);
    Intent i = shadowOf(activity).getNextStartedActivity();
    assertEquals(Cross_JavaCrashHandler.class.getName(), i.getComponent().getClassName());
    // The handler starts in a new task that clears the old one and carries this process's pid.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, i.getFlags());
    assertEquals(Process.myPid(), i.getIntExtra("pid", 0));
    // The handler finishes itself right after setup and kills the pid it was given, which is the
    // pid pinned for this process.
    assertTrue(Robolectric.buildActivity(Cross_JavaCrashHandler.class, i).setup().get().isFinishing());
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }
}
