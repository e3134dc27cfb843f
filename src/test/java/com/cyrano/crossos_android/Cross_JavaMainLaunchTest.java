/*
 * Launches the activity and checks that a "Loading…" progress dialog shows and the engine starts
 * once. It then checks that creating the surface and running three steps hides the dialog, reports
 * the surface once and starts the update timer.
 */
package com.cyrano.crossos_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app: the README's start command runs this test. */
public class Cross_JavaMainLaunchTest extends EngineTestBase
{
  @Test
  public void launchShowsLoadingUntilTheSurfaceIsCreated()
  {
    launch();
    // The dialog is taken as the newest one, so it must be the one launch() opened.
    ProgressDialog pLoading = (ProgressDialog) ShadowDialog.getLatestDialog();
    assertTrue(pLoading.isShowing());
    assertEquals("Loading…", shadowOf(pLoading).getMessage().toString());
    assertEquals(1, calls("onStartNative").size());

    createSurface();
    step(3);

    assertFalse(pLoading.isShowing());
    assertEquals(1, calls("onSurfaceCreatedNative").size());
    assertTrue(calls("onUpdateTimerNative").size() > 0);
  }
}
