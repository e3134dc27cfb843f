/*
 * Launches the activity through Robolectric, copies everything written to System.out into a
 * buffer, and lets subclasses drive the surface callbacks and the main looper by hand.
 * recordEngine swaps System.out before each test, and endActivity ends the activity before putting
 * the console back. launch must run before surfaceView, holder, createSurface or destroySurface,
 * since they all read activity. engine and calls read the buffered output.
 */
package com.cyrano.crossos_android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Launches Cross_JavaMain as Android does and records what the engine stand-in prints; the lines
 * still reach the console. Each test's activity is ended afterwards, since the activity's statics
 * outlive it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase
{
  /**
   * Collects every byte printed during one test; the same bytes also go on to the console.
   */
  private final ByteArrayOutputStream m_pEngineOut = new ByteArrayOutputStream();
  private PrintStream m_pConsole;
  protected ActivityController<Cross_JavaMain> controller;
  protected Cross_JavaMain activity;

  @Before
  public void recordEngine()
  {
    m_pConsole = System.out;
    // Each byte goes to the buffer and then to the saved console, so m_pConsole must be saved
    // first because this stream writes through it.
    System.setOut(new PrintStream(new OutputStream() {
      @Override
      public void write(int b) { m_pEngineOut.write(b); m_pConsole.write(b); }
    }, true));
  }

  @After
  public void endActivity()
  {
    // The controller's activity: a recreated one, if a configuration change recreated it.
    if (controller != null && !controller.get().isDestroyed())
      controller.pause().stop().destroy();
    // Restored only after the activity is destroyed, so output printed during teardown is still
    // recorded.
    System.setOut(m_pConsole);
  }

  /** Create, start, resume and show, as the launcher does. */
  protected Cross_JavaMain launch()
  {
    controller = Robolectric.buildActivity(Cross_JavaMain.class).setup();
    activity = controller.get();
    return activity;
  }

  protected SurfaceView surfaceView()
  {
    // Assumes the SurfaceView is the first child of the content view; any other view there throws
    // ClassCastException.
    return (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  protected ShadowSurfaceView.FakeSurfaceHolder holder()
  {
    return shadowOf(surfaceView()).getFakeSurfaceHolder();
  }

  /** Delivers surfaceCreated to the holder's callbacks, as the window does. */
  protected void createSurface()
  {
    SurfaceHolder pHolder = holder();
    // Iterates over a copy, so a callback that adds or removes holder callbacks while it runs does
    // not disturb the loop.
    for (SurfaceHolder.Callback pCallback : new ArrayList<SurfaceHolder.Callback>(holder().getCallbacks()))
      pCallback.surfaceCreated(pHolder);
  }

  /** Delivers surfaceDestroyed to the holder's callbacks, as the window does when it goes. */
  protected void destroySurface()
  {
    SurfaceHolder pHolder = holder();
    for (SurfaceHolder.Callback pCallback : new ArrayList<SurfaceHolder.Callback>(holder().getCallbacks()))
      pCallback.surfaceDestroyed(pHolder);
  }

  /**
   * Runs at most iTasks tasks of the main looper, delayed ones included. Once the update timer
   * runs it re-posts itself with no delay, so idling would never return.
   */
  protected void step(int iTasks)
  {
    // Each pass runs exactly one queued task, whatever its delay, so the update timer's re-posts
    // cannot keep this from returning.
    for (int i = 0; i < iTasks; i++)
      shadowOf(Looper.getMainLooper()).runOneTask();
  }

  /** Runs the main looper until it is idle: only while the update timer is not running. */
  protected void idle()
  {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Everything the engine stand-in printed so far. */
  protected String engine()
  {
    return m_pEngineOut.toString();
  }

  /** The engine stand-in's lines for one native method, without the "Cross_App: " prefix. */
  protected List<String> calls(String strMethod)
  {
    List<String> ppLines = new ArrayList<String>();
    // A line matches only when the method name is followed by "(", so calls("Init") keeps
    // "Cross_App: Init(1)" as "Init(1)" but skips "Cross_App: InitGL(...)".
    for (String strLine : engine().split("\n"))
      if (strLine.startsWith("Cross_App: " + strMethod + "("))
        ppLines.add(strLine.substring("Cross_App: ".length()));
    return ppLines;
  }
}
