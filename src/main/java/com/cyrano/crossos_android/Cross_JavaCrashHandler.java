/*
 * Logs and kills one process by id, then closes itself without building any view.
 */
package com.cyrano.crossos_android;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started in a process of its own by Cross_JavaMain.onNativeCrash. It ends the crashed process,
 * whose id comes in the "pid" extra, and finishes.
 */
public class Cross_JavaCrashHandler extends Activity
{
  private static final String k_strTag = "Cross_JavaCrashHandler";

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    int iPid = getIntent().getIntExtra("pid", 0);
    Cross_JavaLog.Error(k_strTag, "ending crashed process: " + iPid);

    // A missing extra reads as 0, the default given to getIntExtra, and is taken to mean there is
    // no process to kill.
    if (iPid != 0)
      android.os.Process.killProcess(iPid);

    finish();
  }
}
