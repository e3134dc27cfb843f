/*
 * Robolectric tests of Cross_JavaInstaller working with the real InstallService. start() wires a
 * service instance into bindService so the installer's bind reaches it. Each test then runs the
 * intent the installer started by calling onStartCommand by hand. Results are read back from the
 * box's views and from the Cross_Installer_EventPacker_Native calls the engine received. The tests
 * poll the looper because the copy runs on its own thread.
 */
package com.cyrano.crossos_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrano.installer.InstallService;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

public class Cross_JavaInstallerTest extends EngineTestBase
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private Application app;
  private InstallService service;
  private Cross_JavaInstaller installer;
  private ViewGroup box;

  /** Launches, lets Android bind the service, and makes the installer as the engine does. */
  private void start()
  {
    launch();
    app = RuntimeEnvironment.getApplication();
    service = Robolectric.buildService(InstallService.class).create().get();
    // Robolectric does not create services on bindService. This line hands back the real service's
    // binder so the installer's Messenger reaches it.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, InstallService.class), service.onBind(new Intent()));
    installer = new Cross_JavaInstaller(activity);
    // Clears the record of started services, so getNextStartedService later returns only those
    // from install requests.
    shadowOf(app).clearStartedServices();
    ViewGroup pContent = activity.findViewById(android.R.id.content);
    // The box is the last view added to the content. Its child 0 is the text, child 1 the progress
    // bar, and child 2 the button row, with Retry at 0 and Cancel at 1.
    box = (ViewGroup) pContent.getChildAt(pContent.getChildCount() - 1);
  }

  private View view(int iChild, int... rgPath)
  {
    View pView = box.getChildAt(iChild);
    for (int i : rgPath)
      pView = ((ViewGroup) pView).getChildAt(i);
    return pView;
  }

  private String text(int iChild, int... rgPath) { return ((TextView) view(iChild, rgPath)).getText().toString(); }


  /**
   * Robolectric records startService without running it, so this runs the next start intent by
   * hand on the real service.
   */
  private void runStarted() { service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1); }

  private List<String> events()
  {
    List<String> ppEvents = new ArrayList<String>();
    // Keeps only the arguments, for example "2, , /path, null, )" for a done event.
    for (String strLine : calls("Cross_Installer_EventPacker_Native"))
      ppEvents.add(strLine.substring("Cross_Installer_EventPacker_Native(".length()));
    return ppEvents;
  }

  /** Waits up to 5 s for an event of this type to reach the engine. */
  private void await(int iEvent) throws InterruptedException
  {
    for (int i = 0; i < 250; i++)
    {
      idle();
      for (String strEvent : events())
        if (strEvent.startsWith(iEvent + ", "))
          return;
      Thread.sleep(20);
    }
    fail("no event " + iEvent + " in " + events());
  }

  private File source(String strName) throws Exception
  {
    // Fills 5000 bytes with 0 to 255 repeating. This fits one 8192-byte buffer, so the copy sends
    // exactly one progress event.
    byte[] rgData = new byte[5000];
    for (int i = 0; i < rgData.length; i++)
      rgData[i] = (byte) i;
    return Files.write(tmp.getRoot().toPath().resolve(strName), rgData).toFile();
  }

  private void assertCopied(File pSource, String strDest) throws Exception
  {
    assertArrayEquals(Files.readAllBytes(pSource.toPath()), Files.readAllBytes(new File(strDest).toPath()));
    // Expects exactly one progress event with "5000, 5000" and one done event with the path.
    // "null" appears where the service sent a null arg2.
    assertEquals(Arrays.asList("1, , 5000, 5000, )", "2, , " + strDest + ", null, )"), events());
  }

  @Test
  public void requestInstallMadeBeforeConnectionDownloadsTheUrlOnConnection() throws Exception
  {
    start();
    File pSource = source("pack.bin");
    String strDest = tmp.getRoot() + "/dl/pack.bin";
    installer.requestInstall(activity, pSource.toURI().toString(), strDest);
    // Nothing starts before the service connects. Idling delivers the connection, and after that
    // the held request is started.
    assertNull(shadowOf(app).getNextStartedService());
    idle();
    runStarted();
    await(InstallService.EVENT_DONE);
    assertCopied(pSource, strDest);

    // A null URL starts nothing.
    installer.requestInstall(activity, null, strDest);
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void requestInstallFromZipCopiesIntoTheFolderOrReportsAMissingZip() throws Exception
  {
    start();
    idle();
    File pZip = source("pack.zip");
    installer.requestInstallFromZip(activity, pZip.getPath(), tmp.getRoot() + "/data");
    runStarted();
    await(InstallService.EVENT_DONE);
    // The zip is copied into data/ under its own file name.
    assertCopied(pZip, tmp.getRoot() + "/data/pack.zip");

    installer.requestInstallFromZip(activity, tmp.getRoot() + "/none.zip", tmp.getRoot() + "/data");
    runStarted();
    await(InstallService.EVENT_ERROR);
    // The failed copy leaves no file behind.
    assertFalse(new File(tmp.getRoot(), "data/none.zip").exists());
    // Retry, once the engine enables it, asks for the same zip again.
    installer.setRetryEnabled(true);
    view(2, 0).performClick();
    // Retry resends strZipPath, not strUrl.
    assertEquals(tmp.getRoot() + "/none.zip", shadowOf(app).getNextStartedService().getStringExtra("strZipPath"));
  }

  @Test
  public void cancelStopsTheDownloadAndRemovesThePartialFile() throws Exception
  {
    start();
    view(2, 1).performClick();   // before the service connects: nothing to cancel yet
    idle();
    File pDest = new File(tmp.getRoot(), "big.bin");
    // A local server with a backlog of 1. It sends half of a 2000-byte body, waits for progress,
    // cancels, then sends the rest so the copy loop's next read returns and sees the cancel.
    try (ServerSocket pServer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
    {
      // A timeout on accept keeps a failed request from hanging the test.
      pServer.setSoTimeout(5000);
      String strUrl = "http://127.0.0.1:" + pServer.getLocalPort() + "/big.bin";
      installer.requestInstall(activity, strUrl, pDest.getPath());
      runStarted();
      try (Socket pClient = pServer.accept())
      {
        OutputStream pOut = pClient.getOutputStream();
        pOut.write("HTTP/1.0 200 OK\r\nContent-Length: 2000\r\n\r\n".getBytes());
        pOut.write(new byte[1000]);
        pOut.flush();
        await(InstallService.EVENT_PROGRESS);
        // The partial destination exists mid-download, so its later absence shows that the cancel
        // deleted it.
        assertTrue(pDest.exists());
        view(2, 1).performClick();
        // Idling delivers the cancel message to the service's handler before the rest of the body
        // is sent.
        idle();
        pOut.write(new byte[1000]);
        pOut.flush();
        await(InstallService.EVENT_CANCELLED);
      }
      installer.setRetryEnabled(true);
      view(2, 0).performClick();
      assertEquals(strUrl, shadowOf(app).getNextStartedService().getStringExtra("strUrl"));
    }
    assertFalse(pDest.exists());
    // A cancelled download never reports done.
    assertFalse(events().toString().contains(InstallService.EVENT_DONE + ", "));
  }

  /** Lets the licence server's refusal arrive, then checks the look that offers a retry. */
  private void assertDeniedWithRetry()
  {
    idle();
    assertEquals("DENIED OBTAINING DOWNLOAD URL", text(0));
    assertTrue(view(2, 0).isEnabled());
    assertFalse(view(2, 1).isEnabled());
    assertFalse(((ProgressBar) view(1)).isIndeterminate());
  }

  @Test
  public void refusedLicenceShowsDeniedAndRetryChecksAgain()
  {
    start();
    assertTrue(((ProgressBar) view(1)).isIndeterminate());
    // The licence check refuses in this setup, and the refusal arrives on the looper.
    installer.requestInstallFromGoogle(activity, tmp.getRoot().getPath());
    assertDeniedWithRetry();

    // Clearing the text first shows that the retry writes the denied text again, rather than it
    // being left over.
    installer.setText(activity, "");
    view(2, 0).performClick();
    assertDeniedWithRetry();
    // A refused licence starts no install.
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void engineBoxCallsShowAndDoneLookRestartsOrExits()
  {
    start();
    assertEquals("Retry", text(2, 0));
    assertEquals("Cancel", text(2, 1));
    assertFalse(view(2, 0).isEnabled());
    assertTrue(view(2, 1).isEnabled());
    installer.setText(activity, "Fetching");
    assertEquals("Fetching", text(0));
    installer.setTextFromResources(activity, "LOADING", " 2/3");
    // LOADING resolves to "Loading…" in the test resources, and the appended text follows it
    // directly.
    assertEquals("Loading… 2/3", text(0));
    installer.setTextFromResources(activity, "LOADING", null);
    assertEquals("Loading…", text(0));
    ProgressBar pBar = (ProgressBar) view(1);
    installer.setIndeterminate(false);
    installer.setProgress(activity, 40);
    assertFalse(pBar.isIndeterminate());
    assertEquals(40, pBar.getProgress());
    installer.setIndeterminate(true);
    assertTrue(pBar.isIndeterminate());
    installer.setRetryEnabled(true);
    installer.setCancelEnabled(false);
    assertTrue(view(2, 0).isEnabled());
    assertFalse(view(2, 1).isEnabled());
    installer.setBackgroundImage(activity, "box.png");
    // box.png is 3 pixels wide, so this width shows the asset was decoded and set.
    assertEquals(3, ((BitmapDrawable) box.getBackground()).getBitmap().getWidth());

    // The done look swaps the text and button labels, enables both buttons and rebinds them: No
    // exits the app and Yes restarts it.
    installer.setDoneLook(activity, "EXIT_PROMPT_YES", "EXIT_PROMPT_NO");
    assertEquals("Installation complete", text(0));
    assertEquals("Yes", text(2, 0));
    assertEquals("No", text(2, 1));
    assertTrue(view(2, 0).isEnabled() && view(2, 1).isEnabled());
    AlarmManager pAlarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    view(2, 1).performClick();
    assertTrue(activity.isFinishing());
    assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    // Exiting schedules no relaunch alarm, while Yes then schedules one that starts
    // Cross_JavaMain.
    assertNull(shadowOf(pAlarms).getNextScheduledAlarm());
    view(2, 0).performClick();
    assertEquals(Cross_JavaMain.class.getName(), shadowOf(shadowOf(pAlarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
  }

  @Test
  public void stopServiceStopsItAndCleanUpRemovesTheBoxUnregistersAndUnbinds() throws Exception
  {
    start();
    installer.stopService();
    idle();
    // Stopping twice is allowed, and the service still ends up stopped by itself.
    installer.stopService();
    idle();
    assertTrue(shadowOf(service).isStoppedBySelf());

    final List<Integer> ppSeen = new ArrayList<Integer>();
    Message pRegister = Message.obtain(null, InstallService.MSG_REGISTER_CLIENT);
    pRegister.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message pMsg) { ppSeen.add(pMsg.getData().getInt("arg0")); }
    });
    // A second client registers directly on the service, so events sent after CleanUp can still be
    // observed.
    new Messenger(service.onBind(new Intent())).send(pRegister);
    installer.CleanUp(activity);
    idle();
    assertNull(box.getParent());
    // CleanUp removes the box and unbinds exactly once.
    assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

    // With no strUrl, the service copies the missing zip and fails with an error.
    service.onStartCommand(new Intent().putExtra("strZipPath", "/none.zip").putExtra("strLocalPath", tmp.getRoot() + "/none.zip"), 0, 1);
    for (int i = 0; i < 250 && ppSeen.isEmpty(); i++)
    {
      Thread.sleep(20);
      idle();
    }
    assertEquals(Arrays.asList(InstallService.EVENT_ERROR), ppSeen);
    // The error reaches the directly registered client but not the engine, which shows that
    // CleanUp unregistered the installer.
    assertTrue(events().isEmpty());
  }
}
