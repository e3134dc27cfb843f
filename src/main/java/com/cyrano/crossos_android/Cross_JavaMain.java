/*
 * Bridges one Android activity to a native engine loaded from the Cross_App library. onCreate
 * obtains an integer glue handle from loadCrossGlueNative, and the lifecycle, surface, key and
 * touch callbacks forward to matching native methods with that handle until onDestroy or the exit
 * prompt unloads it. A self-reposting Runnable on the main-thread Handler drives
 * onUpdateTimerNative while a surface exists: it is posted when the surface is created or when
 * onStart reuses an old holder, and removed in onStop and surfaceDestroyed. Touches reach native
 * code on two channels: onTouchNative, with a one-or-two-finger model plus tap gestures, and
 * onMultiTouchNative, per pointer id. Sensor readings, activity results and pause/resume also go
 * to native code and to registered listener lists, while the surface view, holder, layout, wake
 * lock and photo picker are static and outlive one activity instance.
 */
package com.cyrano.crossos_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * The main Cross activity that serves as a bridge between the Android Java world
 * and the native Cross OS world.
 */
public class Cross_JavaMain extends Activity implements SurfaceHolder.Callback2, View.OnKeyListener, View.OnTouchListener, SensorEventListener
{
  /**
   * Used as the sampling period by onResume and EnableSensor each time they register a sensor.
   */
  public static final int SENSOR_SAMPLE_RATE = 100000; // 100ms

  /**
   * Sensor kinds shared by EnableSensor, which picks the sensor to turn on, and
   * onSensorChangedNative, which tags each reading. Attitude readings are angles derived from a
   * rotation vector; the other two pass the raw three-axis values.
   */
  public static final int kCross_Sensor_Accelerometer = 0;
  public static final int kCross_Sensor_Attitude       = 1;
  public static final int kCross_Sensor_RotationRate   = 2;

  /**
   * Tap windows in milliseconds, measured with SystemClock.elapsedRealtime from the first down of
   * a gesture. A single tap must lift within 150 ms, and a double tap's second lift within (150 *
   * 2) + 50 = 350 ms of that first down.
   */
  public static final long SINGLE_TAP_TIMEOUT = 150L;
  public static final long DOUBLE_TAP_TIMEOUT = (SINGLE_TAP_TIMEOUT * 2) + 50L;

  /**
   * Action codes for onTouchNative. The first four follow the touch state; the last two are extra
   * calls made on ACTION_UP when a tap is recognised.
   */
  public static final int GLUE_TOUCH1_DOWN = 0;
  public static final int GLUE_TOUCH1_UP = 1;
  public static final int GLUE_TOUCH_MOVE = 2;
  public static final int GLUE_TOUCH_CANCEL = 3;
  public static final int GLUE_GESTURE_SINGLE_TAP = 4;
  public static final int GLUE_GESTURE_DOUBLE_TAP = 5;

  /**
   * Event types for onMultiTouchNative, which reports each pointer by its id instead of through
   * the two-finger model.
   */
  public static final int kCross_Event_TouchesBegan = 90;
  public static final int kCross_Event_TouchesEnded = 91;
  public static final int kCross_Event_TouchesCancelled = 92;
  public static final int kCross_Event_TouchesMoved = 93;

  private static final String k_strTag = "Cross_JavaMain";

  private static final String KEY_NATIVE_SAVED_STATE = "android:native_state";
  private static final String TEXTURE_CACHE_FILE = "/crossXXXXXX";
  
  private static final String TEXTURE_CACHE_DIR = "/.crossTextureCache/";
  /**
   * Case label in onSensorChanged, so that game rotation vector events are turned into attitude
   * angles the same way as TYPE_ROTATION_VECTOR events.
   */
  private static final int TYPE_GAME_ROTATION_VECTOR = 15;

  /**
   * Names of string resources looked up with getIdentifier at run time. The package must define
   * them, or getString throws Resources.NotFoundException for the id 0 that getIdentifier returns.
   */
  private static final String LOADING = "LOADING";
  private static final String EXIT_PROMPT = "EXIT_PROMPT";
  private static final String EXIT_PROMPT_YES = "EXIT_PROMPT_YES";
  private static final String EXIT_PROMPT_NO = "EXIT_PROMPT_NO";

  /**
   * Set by surfaceCreated and cleared by surfaceDestroyed; onActivityResult defers results while
   * it is false.
   */
  private boolean m_bSurfaceAlive = false;
  /**
   * Set first in onDestroy. The configuration, memory, focus and surface callbacks test it and
   * skip their native calls afterwards, because the glue handle is being torn down.
   */
  private boolean m_bDestroyed    = false;
  /**
   * Touch state sent with every onTouchNative call: whether a touch by pointer 0 is in progress,
   * and whether the pointer at index 1 is also down.
   */
  private boolean m_bHasTouchesBegan;
  private boolean m_bIsPtrOneActive;
  /**
   * Handle from loadCrossGlueNative, passed to every native call except onSensorChangedNative; it
   * is 0 until onCreate stores it.
   */
  private int m_iGlueHandle;
  
  /**
   * Tap detection state: the time of the first down of the current gesture and the number of downs
   * since then. Both reset when a down comes more than DOUBLE_TAP_TIMEOUT after that time.
   */
  private long m_iTouchesBeganTime     = 0;
  private int m_iTouchesBeganCount    = 0;

  /**
   * Static, so shared by every instance of the activity in the process. onStart takes a non-null
   * m_pSurfHolder left by an earlier start as a sign to skip building the view hierarchy.
   */
  private static PowerManager.WakeLock m_pWakeLock = null;
  private static LinearLayout          m_pMainLayout   = null;

  private static SurfaceView   m_pSurfView   = null;
  private static SurfaceHolder m_pSurfHolder = null;

  /**
   * Decor view size captured in surfaceCreated and reapplied to the surface view's layout in
   * onConfigurationChanged; it is -1, the value of MATCH_PARENT, until a surface has been created.
   */
  private static int m_iOriginalHeight = -1;
  private static int m_iOriginalWidth = -1;

  /**
   * Set by RegisterModule with code 4096 and cleared in onDestroy; onActivityResult hands it photo
   * results only while it is set.
   */
  private static Cross_JavaPhotoPicker m_pPhotoPicker = null;

  /**
   * Spinner shown at the end of onCreate and dismissed by surfaceCreated once native code has the
   * surface.
   */
  private ProgressDialog m_pProgressDialog;
  /**
   * The sensors are looked up lazily by EnableSensor. A null field means the sensor is not enabled
   * or not supported, and RegisterSensor skips it.
   */
  private SensorManager m_pSensorManager;
  private Sensor        m_pAccelerometer;
  private Sensor        m_pAttitude;
  private Sensor        m_pRotationRate;

  /**
   * Sensor type that EnableSensor requests for attitude readings.
   */
  private int m_iTypeRotVec = Sensor.TYPE_ROTATION_VECTOR;

  // Holds the main cross update timer
  protected static Handler m_pHandler;
  private Runnable m_pUpdateTimerTask;

  private Runnable m_pUpdateSpinnerTask;
  
  /**
   * When true, the next onPause skips onPauseNative. onPause then clears the flag, so one set
   * covers a single pause.
   */
  public boolean m_bIntentPauseBlock = false;
  
  /**
   * Copy-on-write lists, so a listener can register or unregister while onResume, onPause or
   * onActivityResult iterate; each loop walks the snapshot taken when it started. Adding the same
   * listener twice makes it notified twice.
   */
  private final List<Cross_JavaListeners.ActivityResult> m_ppActivityResults = new CopyOnWriteArrayList<Cross_JavaListeners.ActivityResult>();
  private final List<Cross_JavaListeners.Pauseable>      m_ppPauseables      = new CopyOnWriteArrayList<Cross_JavaListeners.Pauseable>();

  // setup all pointers
  public Cross_JavaMain() {
    super();

    m_iGlueHandle      = 0;

    m_pSensorManager   = null;
    m_pAccelerometer   = null;
    m_pAttitude        = null;
    m_pRotationRate    = null;
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    Cross_JavaLog.Debug(Cross_JavaMain.k_strTag, "onCreate: started, thread: " + Thread.currentThread().getId());

    super.onCreate(savedInstanceState);
    
    // Replaces the main thread's StrictMode policy with one built only with permitNetwork, so
    // network calls on this thread are not flagged.
    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
    StrictMode.setThreadPolicy(policy);

    // Guaranteed to be on the main thread
    m_pSurfView = new SurfaceView(this);
    // AddView and RemoveView put the engine's views in this layout, over the surface; onStart puts
    // it back over the surface, with those views, each time it sets the content anew.
    m_pMainLayout = new LinearLayout(this);

    // Created on the main thread, so the update task and deferred activity results run on the main
    // looper. The field is static and is replaced by each onCreate.
    m_pHandler = new Handler();
    // Posting itself again at the end of each run keeps onUpdateTimerNative running on the main
    // thread between other queued messages. It stops only when removeCallbacks drops the pending
    // copy.
    m_pUpdateTimerTask = new Runnable() {
      public void run() {
        onUpdateTimerNative(m_iGlueHandle);
        m_pHandler.post(this);
      }
    };

    m_pSensorManager = (SensorManager)this.getSystemService(Context.SENSOR_SERVICE);

    // Native state saved by onSaveInstanceState. It is null on a fresh start or when nothing was
    // saved, and loadCrossGlueNative then receives null.
    byte[] localBuf = (savedInstanceState != null) ? savedInstanceState.getByteArray(KEY_NATIVE_SAVED_STATE) : null;
    // The handle has to be stored before any other native call, since every later lifecycle and
    // input method passes m_iGlueHandle.
    m_iGlueHandle = loadCrossGlueNative(this.getFilesDir().toString(), Environment.getExternalStorageDirectory().toString(), getAssets(), localBuf);
    
    PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
    // The wake lock is not reference counted: held from onCreate and each onResume, it is let go
    // by onPause, so the screen is not kept on while the app is in the background.
    m_pWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,  Cross_JavaMain.k_strTag);
    m_pWakeLock.setReferenceCounted(false);
    m_pWakeLock.acquire();
    
    // enable the volume buttons to control sound effects
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    this.m_bHasTouchesBegan = false;
    this.m_bIsPtrOneActive = false;
    
    int iStringID = getResources().getIdentifier(LOADING, "string", this.getPackageName());
    // The user can cancel the spinner; otherwise it stays until surfaceCreated dismisses it.
    m_pProgressDialog = new ProgressDialog(this);
    m_pProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    m_pProgressDialog.setMessage(this.getResources().getString(iStringID));
    m_pProgressDialog.setCancelable(true);
    m_pProgressDialog.show();
  }

  @Override
  protected void onStart()
  {
    Cross_JavaLog.Debug(Cross_JavaMain.k_strTag, "onStart: called, thread: " + Thread.currentThread().getId());
    super.onStart();

    // First, determine if we have an old surface hiding out
    if (m_pSurfHolder != null) {
      Cross_JavaLog.Debug(Cross_JavaMain.k_strTag, "---- Old surface has not been destroyed yet, recycling...");
      // The holder is static and cleared by surfaceDestroyed and onDestroy, so it is non-null here
      // only when a surface from an earlier start is still alive. In that case the views are left
      // as they are, and only native start and the update timer are resumed.
      onStartNative(m_iGlueHandle);

      m_pHandler.post(m_pUpdateTimerTask);
    }

    else
    {
      // hook up the main window
      m_pSurfHolder = m_pSurfView.getHolder();
      // Registering this activity as the holder's callback is what brings surfaceCreated,
      // surfaceChanged and surfaceDestroyed here.
      m_pSurfHolder.addCallback(this);

      // setup our listeners for the surface view
      m_pSurfView.setOnKeyListener(this);
      m_pSurfView.setOnTouchListener(this);

      // setContentView replaces the whole content, so the layout must be added after it and fill
      // the window.
      super.setContentView( m_pSurfView );
      addContentView(m_pMainLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

      // The view must hold focus for onKey to receive key events.
      m_pSurfView.setFocusable(true);
      m_pSurfView.setFocusableInTouchMode(true);
      m_pSurfView.requestFocus();

      onStartNative(m_iGlueHandle);
    }
  }

  @Override
  protected void onResume()
  {
    Cross_JavaLog.Debug(Cross_JavaMain.k_strTag, "onResume: called, thread: " + Thread.currentThread().getId());
    super.onResume();

    // Listeners resume before the sensors, wake lock and native side; onPause notifies them first
    // as well.
    for (Cross_JavaListeners.Pauseable pListener : m_ppPauseables)
      pListener.Process_Resume();

    // Re-registers only the sensors EnableSensor has already found, skipping null ones. onPause
    // unregisters all of them, so this restores them after each pause.
    RegisterSensor(m_pAccelerometer, SENSOR_SAMPLE_RATE);
    RegisterSensor(m_pAttitude, SENSOR_SAMPLE_RATE);
    RegisterSensor(m_pRotationRate, SENSOR_SAMPLE_RATE);
    
    m_pWakeLock.acquire();
    onResumeNative(m_iGlueHandle);
  }

  @Override
  protected void onPause()
  {
    Cross_JavaLog.Debug(Cross_JavaMain.k_strTag, "onPause: called, thread: " + Thread.currentThread().getId());
    super.onPause();
    
    for (Cross_JavaListeners.Pauseable pListener : m_ppPauseables)
      pListener.Process_Pause();

    m_pWakeLock.release();
    
    // remove all sensors
    m_pSensorManager.unregisterListener(this);
    
    // Native pause is skipped once when m_bIntentPauseBlock is set, and the flag is cleared in
    // both cases.
    if (!m_bIntentPauseBlock)
      onPauseNative(m_iGlueHandle);
    
    m_bIntentPauseBlock = false;
  }

  @Override
  protected void onStop()
  {
    Cross_JavaLog.Debug(Cross_JavaMain.k_strTag, "onStop: called, thread: " + Thread.currentThread().getId());
    super.onStop();

    // stop the update timer
    m_pHandler.removeCallbacks(m_pUpdateTimerTask);

    // After this, the timer restarts only through onStart's reuse path or surfaceCreated.
    onStopNative(m_iGlueHandle);
  }

  @Override
  protected void onDestroy()
  {
    Cross_JavaLog.Debug(Cross_JavaMain.k_strTag, "onDestroy: called, thread: " + Thread.currentThread().getId());
    super.onDestroy();
    
    // Set before any teardown, so the callbacks that test it stop calling native code with this
    // handle.
    this.m_bDestroyed = true;
    
    // If surfaceDestroyed has not already cleared the holder, native code is told here that the
    // surface is gone, because surfaceDestroyed skips its native call once m_bDestroyed is set.
    if (this.m_pSurfHolder != null)
    {
      onSurfaceDestroyedNative(m_iGlueHandle, m_pSurfHolder.getSurface());
      this.m_pSurfHolder = null;
    }

    m_pWakeLock.release();
    m_pPhotoPicker = null;

    // The handle is unloaded last because onDestroyNative and the final update pass both still use
    // it.
    onDestroyNative(m_iGlueHandle);

    // Call the update timer one last time before unloading
    onUpdateTimerNative(m_iGlueHandle);
    unloadCrossGlueNative(m_iGlueHandle);
  }

  @Override
  public void onActivityResult( final int iRequestCode,  final int iResponseCode,  final Intent pData)
  {
    Cross_JavaLog.Debug(Cross_JavaMain.k_strTag, "onActivityResult, requestCode: " + iRequestCode + ", resultCode: " + iResponseCode + ", data: " + pData);

    // Results that arrive before a surface exists are re-posted to the main handler below and
    // retried on later passes until surfaceCreated sets m_bSurfaceAlive.
    if (m_bSurfaceAlive)
    {
      // Every registered listener sees every result, including those the switch below treats as
      // unknown.
      for (Cross_JavaListeners.ActivityResult pListener : m_ppActivityResults)
        pListener.Process_ActivityResult(iRequestCode, iResponseCode, pData);
      
      // Only the low 16 bits select the module, so a request code of 0x11000 is handled as 4096.
      // The picker callbacks still receive the full code.
      switch(iRequestCode & 0xffff)
      {
        case 4096:
          // A result other than RESULT_OK is passed on with null data, so the picker sees a cancel
          // and a failure the same way.
          if (m_pPhotoPicker != null)
            m_pPhotoPicker.GetLocalPhoto_Callback(iRequestCode, iResponseCode != Activity.RESULT_OK ? null : pData, this);
          break;

        case 4097:
          if (m_pPhotoPicker != null)
            m_pPhotoPicker.GetCameraPhoto_Callback(iRequestCode, iResponseCode != Activity.RESULT_OK ? null : pData, this);
          break;

        case 4098:
          Cross_JavaLog.Debug(Cross_JavaMain.k_strTag, "returning from emailing");
          break;
          
        case 4099:
            Cross_JavaLog.Debug(Cross_JavaMain.k_strTag, "returning from gamecenter");
            break;

        default:
          Cross_JavaLog.Debug(Cross_JavaMain.k_strTag, "Unknown module: " + (iRequestCode & 0xffff) + ", ignoring");
          return;
      }
    }

    else
    {
      // The surface is not alive yet, so retry this result later
      Cross_JavaLog.Debug(Cross_JavaMain.k_strTag, "\tdelaying...");

      // The captured arguments are replayed unchanged, so the same result reaches the listeners
      // once the surface is up.
      m_pHandler.post(new Runnable() {
        public void run() {
          onActivityResult(iRequestCode, iResponseCode, pData);
        }
      });
    }
  }

  @Override
  public void onConfigurationChanged( final Configuration pNewConfiguration)
  {
    Cross_JavaLog.Debug(Cross_JavaMain.k_strTag, "onConfigurationChanged, orientation: " + pNewConfiguration.orientation + " thread: " + Thread.currentThread().getId());
    super.onConfigurationChanged(pNewConfiguration);

    Cross_JavaLog.Debug(Cross_JavaMain.k_strTag, "m_pSurfView(old): " + m_pSurfView.getWidth() + "x" + m_pSurfView.getHeight());

    // Restores the decor size recorded when the surface was created, so the surface view is laid
    // out at that size and not the new configuration's.
    m_pSurfView.getLayoutParams().width  = m_iOriginalWidth;
    m_pSurfView.getLayoutParams().height = m_iOriginalHeight;
    
    if (!this.m_bDestroyed)
      onConfigurationChangedNative(m_iGlueHandle);
  }

  @Override
  public void onLowMemory() {
    Cross_JavaLog.Warn(Cross_JavaMain.k_strTag, "onLowMemory: called, thread: " + Thread.currentThread().getId());
    super.onLowMemory();
    
    if (!this.m_bDestroyed)
      onLowMemoryNative(m_iGlueHandle);
  }

  @Override
  protected void onSaveInstanceState(Bundle out) {
    Cross_JavaLog.Debug(Cross_JavaMain.k_strTag, "onSaveInstanceState: called, thread: " + Thread.currentThread().getId());
    super.onSaveInstanceState(out);

    // A null buffer leaves the key out of the bundle, and onCreate then reads null for it.
    byte[] localBuffer = onSaveInstanceStateNative(m_iGlueHandle);
    if (localBuffer != null)
      out.putByteArray(KEY_NATIVE_SAVED_STATE, localBuffer);
  }
  
  // called by native code
  private void onNativeCrash()
  {
    Cross_JavaLog.Error(Cross_JavaMain.k_strTag, "\tgot it...");
    // Starts the crash handler activity with this process's id in the "pid" extra. On builds above
    // GINGERBREAD, CLEAR_TASK is added so the activities already in the target task are cleared.
    Intent oIntent = new Intent(this, Cross_JavaCrashHandler.class);

    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
      oIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
    else
    	oIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    
    oIntent.putExtra("pid", android.os.Process.myPid());
    startActivity(oIntent);
  }
  
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    Cross_JavaLog.Debug(Cross_JavaMain.k_strTag, "onWindowFocusChanged: called, thread: " + Thread.currentThread().getId());
    super.onWindowFocusChanged(hasFocus);
    
    if (!this.m_bDestroyed)
      onWindowFocusChangedNative(m_iGlueHandle, hasFocus);
  }

  public void surfaceCreated( SurfaceHolder holder) {
    Cross_JavaLog.Debug(Cross_JavaMain.k_strTag, "surfaceCreated: called, thread: " + Thread.currentThread().getId());

    // Set first, so deferred activity results go through on their next retry.
    m_bSurfaceAlive = true;

    // The size is taken from the decor view, the whole window, not the surface.
    m_iOriginalHeight = getWindow().getDecorView().getHeight();
    m_iOriginalWidth  = getWindow().getDecorView().getWidth();

    // schedule a timed update
    m_pHandler.removeCallbacks(m_pUpdateTimerTask);
    m_pHandler.post(m_pUpdateTimerTask);

    if (!this.m_bDestroyed)
    {
      Cross_JavaLog.Debug(Cross_JavaMain.k_strTag, "onSurfaceCreatedNative called");
      onSurfaceCreatedNative(m_iGlueHandle, holder.getSurface());
    }
    
    m_pProgressDialog.dismiss();
  }

  public void surfaceChanged( SurfaceHolder holder, int format, int width, int height) {
    Cross_JavaLog.Debug(Cross_JavaMain.k_strTag, "surfaceChanged: width: " + width + ", height:" + height + ", thread: " + Thread.currentThread().getId());

    if (!this.m_bDestroyed)
    {
      Cross_JavaLog.Debug(Cross_JavaMain.k_strTag, "onSurfaceChangedNative called");
      // Receives the format and size. SetSurfaceSize's setFixedSize changes the surface size,
      // which leads to another call here.
      onSurfaceChangedNative(m_iGlueHandle, holder.getSurface(), format, width, height);
    }
  }

  public void surfaceRedrawNeeded( SurfaceHolder holder) {
    Cross_JavaLog.Debug(Cross_JavaMain.k_strTag, "surfaceRedrawNeeded: called, thread: " + Thread.currentThread().getId());
    
    if (!this.m_bDestroyed)
      onSurfaceRedrawNeededNative(m_iGlueHandle, holder.getSurface());
  }

  public void surfaceDestroyed( SurfaceHolder holder) {
    Cross_JavaLog.Debug(Cross_JavaMain.k_strTag, "surfaceDestroyed: called, thread: " + Thread.currentThread().getId());
    
    // stop the update timer
    m_pHandler.removeCallbacks(m_pUpdateTimerTask);

    // Set this so that we stop any future messages received
    m_bSurfaceAlive = false;

    // Clearing the static holder and unregistering sends the next onStart through the full setup,
    // which adds the callback and the listeners removed below again.
    if (m_pSurfHolder != null) {
      m_pSurfHolder.removeCallback(this);
      m_pSurfHolder = null;
    }

    // clear our listeners for the surface view
    m_pSurfView.setOnKeyListener(null);
    m_pSurfView.setOnTouchListener(null);

    // Together with the holder check in onDestroy, this sends onSurfaceDestroyedNative at most
    // once: whichever of the two runs first notifies native code, and the other skips it.
    if (!this.m_bDestroyed)
      onSurfaceDestroyedNative(m_iGlueHandle, holder.getSurface());
  }

  public static void SetSurfaceSize(int w, int h)
  {
    // Static. m_pSurfHolder is null after surfaceDestroyed or onDestroy until the next onStart, so
    // this may be called only while a holder is attached.
    m_pSurfHolder.setFixedSize(w, h);
  }

  public class ExitDialog extends AlertDialog {
    /**
     * Constructing this builds and shows a separate dialog from an AlertDialog.Builder; the
     * ExitDialog object itself is never shown. Yes runs the destroy, final update and unload steps
     * from onDestroy and then kills the process; No only closes the prompt.
     */
    ExitDialog(Activity activity) {
      super(activity);
      
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      Resources res = activity.getResources();
      int id = res.getIdentifier(EXIT_PROMPT, "string", activity.getPackageName());
      builder.setMessage(res.getString(id));
      builder.setCancelable(true);
      
      id = res.getIdentifier(EXIT_PROMPT_YES, "string", activity.getPackageName());
      
      builder.setPositiveButton(
          res.getString(id),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
              onDestroyNative(m_iGlueHandle);

              // Call the update timer one last time before unloading
              onUpdateTimerNative(m_iGlueHandle);
              unloadCrossGlueNative(m_iGlueHandle);
              finish();
              
              // The process ends right after finish(), so the app is not left running.
              android.os.Process.killProcess(android.os.Process.myPid());
            }
          });
      
      id = res.getIdentifier(EXIT_PROMPT_NO, "string", activity.getPackageName());
      builder.setNegativeButton(
          res.getString(id),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
            }
          });
      
      AlertDialog alert = builder.create();
      alert.show();
    }
  }
  
  private void dumpEvent(MotionEvent pEvent) {
  }

  public boolean onKey( View v,  int keyCode, KeyEvent event)  {
    // multiChar is null except for multi-character key events, and it is passed to native code as
    // is.
    int action = event.getAction();
    int uniChar = event.getUnicodeChar();
    String multiChar = event.getCharacters();
    
    // The exit prompt opens on key down only. The back key still goes to native code below, both
    // down and up, and is consumed, so the activity does not finish behind the prompt.
    if (keyCode == KeyEvent.KEYCODE_BACK && action == KeyEvent.ACTION_DOWN)
    {
      // show the exit message dialog
      new ExitDialog(this);
    }
    
    onKeyNative(m_iGlueHandle, action, keyCode, uniChar, multiChar);
    
    // Volume keys return false and stay unconsumed, so the system volume keys act on
    // STREAM_MUSIC. Every other key is reported as handled.
    return( ((keyCode != KeyEvent.KEYCODE_VOLUME_UP) &&
             (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)) );
  }

  public boolean onTouch( View v,  MotionEvent event) {
    // type stays -1 unless a case sets it. The pointer down and pointer up cases set it only for
    // pointer 0 lifting, so their other branches reach the final onTouchNative with -1.
    int type = -1;
    int ptrCount;
    int ptrIndex;
    float X1 = 0, Y1 = 0, X2 = 0, Y2 = 0;
  
    long ljTimeDiff = 0;

    // Each case updates the two-finger state and coordinates and may call onMultiTouchNative
    // itself. Unless a case returns early, one onTouchNative call after the switch reports type
    // and the updated state.
    switch(event.getAction() & MotionEvent.ACTION_MASK)
    {
      // down events
      case MotionEvent.ACTION_DOWN:
      {
        if (this.m_bHasTouchesBegan)
        {
          // THIS IS NOT A TRUE TYPE 1!!
          // The prior gesture/touch has been canceled, clear the prior touch
          type    = GLUE_TOUCH1_UP;
          this.m_bHasTouchesBegan = false;
          this.m_bIsPtrOneActive  = false;
          
          X1 = event.getX(0);
          Y1 = event.getY(0);
          
          // This up is sent first, so native code sees the old touch end before the new down is
          // reported after the switch.
          onTouchNative(m_iGlueHandle, type, this.m_bHasTouchesBegan, this.m_bIsPtrOneActive, X1, Y1, X2, Y2);
        }

        type    = GLUE_TOUCH1_DOWN;
        this.m_bHasTouchesBegan = true;
        this.m_bIsPtrOneActive  = false;

        X1 = event.getX(0);
        Y1 = event.getY(0);

        // see if this is a new gesture
        ljTimeDiff = SystemClock.elapsedRealtime() - this.m_iTouchesBeganTime;
        // Downs at 0 ms and 200 ms: the first finds the stored time more than 350 ms old, so it
        // resets the time to 0 and the count ends at 1. The second is 200 ms in, so the count
        // becomes 2 and a double tap can follow.
        if (ljTimeDiff > DOUBLE_TAP_TIMEOUT)
        {
          this.m_iTouchesBeganTime  = SystemClock.elapsedRealtime();
          this.m_iTouchesBeganCount = 0;
        }
        
        this.m_iTouchesBeganCount++;

        // Per-pointer channel: the first finger begins under its own pointer id.
        onMultiTouchNative(m_iGlueHandle, event.getPointerId(0), event.getX(0), event.getY(0), Cross_JavaMain.kCross_Event_TouchesBegan);

        break;
      }

      // drag events
      case MotionEvent.ACTION_MOVE: {
        // A move without a prior down starts a new touch
        if (!this.m_bHasTouchesBegan)
        {
          type = GLUE_TOUCH1_DOWN;
          this.m_bHasTouchesBegan = true;
          this.m_bIsPtrOneActive  = false;

          X1 = event.getX(0);
          Y1 = event.getY(0);
          
          X2 = 0;
          Y2 = 0;

          // Run the onTouchNative to make sure this is activated in the queue before any move events
          onTouchNative(m_iGlueHandle, type, m_bHasTouchesBegan, m_bIsPtrOneActive, X1, Y1, X2, Y2);
        }

        // process any historical events
        int historySize = event.getHistorySize();
        ptrCount = event.getPointerCount();

        // Make sure that we haven't been left hanging on the second pointer somehow
        if (this.m_bIsPtrOneActive)
        {
          // findPointerIndex takes a pointer id, so this checks whether the pointer with id 1 is
          // still in the event.
          if (event.findPointerIndex(1) == -1)
            this.m_bIsPtrOneActive = false;
        }
        
        // Historical samples are sent in order, each as its own move, before the current position.
        // onTouchNative gets index 0, plus index 1 when two fingers are active, and
        // onMultiTouchNative gets every pointer.
        for (int h = 0; h < historySize; h++) 
        {
          type = GLUE_TOUCH_MOVE;
          
          X1 = event.getHistoricalX(0, h);
          Y1 = event.getHistoricalY(0, h);

          if (this.m_bIsPtrOneActive) {
            X2 = event.getHistoricalX(1, h);
            Y2 = event.getHistoricalY(1, h);
          } 

          else { 
            X2 = 0;
            Y2 = 0;
          }
          
          onTouchNative(m_iGlueHandle, type, this.m_bHasTouchesBegan, this.m_bIsPtrOneActive, X1, Y1, X2, Y2);
          
          for (int ptr=0; ptr<ptrCount; ptr++)
            onMultiTouchNative(m_iGlueHandle, event.getPointerId(ptr), event.getHistoricalX(ptr, h), event.getHistoricalY(ptr, h), Cross_JavaMain.kCross_Event_TouchesMoved);
        }
        
        // The current two-finger position is not sent here; it goes out in the onTouchNative call
        // after the switch.
        type = GLUE_TOUCH_MOVE;

        X1 = event.getX(0);
        Y1 = event.getY(0);

        if (this.m_bIsPtrOneActive) {
          X2 = event.getX(1);
          Y2 = event.getY(1);
        } 

        else { 
          X2 = 0;
          Y2 = 0;
        }
                
        for (int ptr=0; ptr<ptrCount; ptr++)
          onMultiTouchNative(m_iGlueHandle, event.getPointerId(ptr), event.getX(ptr), event.getY(ptr), Cross_JavaMain.kCross_Event_TouchesMoved);

        break;
      }

      // cancel events
      case MotionEvent.ACTION_CANCEL: {
        // A cancel with no touch in progress is logged and consumed without reaching native code.
        if (!this.m_bHasTouchesBegan) {
          Cross_JavaLog.Warn(Cross_JavaMain.k_strTag, "onTouch: ACTION_CANCEL called, but no motion in progress");
          return(true);
        }

        type    = GLUE_TOUCH_CANCEL;
        this.m_bHasTouchesBegan = false;
        this.m_bIsPtrOneActive  = false;

        X1 = X2 = Y1 = Y2 = 0;

        // ACTION_POINTER_ID_SHIFT extracts the pointer index carried in the action bits.
        ptrIndex = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        onMultiTouchNative(m_iGlueHandle, event.getPointerId(ptrIndex), event.getX(ptrIndex), event.getY(ptrIndex), Cross_JavaMain.kCross_Event_TouchesCancelled);

        break;
      }

                                  
      // drop other events
      default: {
       Cross_JavaLog.Debug(Cross_JavaMain.k_strTag, "onTouch: event dropped, not supported by Cross");
       return(true);
      }
      
      // secondary pointer down
      case MotionEvent.ACTION_POINTER_DOWN: {
        // Neither branch sets type, so the call after the switch sends -1. For index 1 it carries
        // both positions with the second finger marked active.
        switch(event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT)
        {
          // Pointer 0 should already be down here, so just log it
          case 0:
            Cross_JavaLog.Warn(Cross_JavaMain.k_strTag, "onTouch: ACTION_POINTER_DOWN (pid:0) called, missed ACTION_POINTER_UP");
            break;

          // This down event is valid
          case 1:
            this.m_bIsPtrOneActive = true;

            X1 = event.getX(0);
            Y1 = event.getY(0);

            X2 = event.getX(1);
            Y2 = event.getY(1);
            break;
        }

        ptrIndex = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        // Every secondary down, whatever its index, is still reported on the per-pointer channel
        // under its id.
        onMultiTouchNative(m_iGlueHandle, event.getPointerId(ptrIndex), event.getX(ptrIndex), event.getY(ptrIndex), Cross_JavaMain.kCross_Event_TouchesBegan);
        break;
      }
      
      // secondary pointer up
      case MotionEvent.ACTION_POINTER_UP: {
        switch(event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT)
        {
          // Pointer 0 lifted, reset back to touch 1 only mode
          case 0:
            // When pointer 0 lifts while others stay down, the touch ends, so a later move starts
            // a new touch through the move case.
            type    = GLUE_TOUCH1_UP;
            this.m_bHasTouchesBegan = false;
            this.m_bIsPtrOneActive  = false;

            X1 = event.getX(0);
            Y1 = event.getY(0);

            X2 = 0;
            Y2 = 0;
            break;

          // This up event is valid
          case 1:
            // Only the state changes. type stays -1, so the call after the switch sends both last
            // positions with the second finger marked inactive.
            this.m_bIsPtrOneActive = false;

            X1 = event.getX(0);
            Y1 = event.getY(0);

            X2 = event.getX(1);
            Y2 = event.getY(1);
            break;
        }

        ptrIndex = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        onMultiTouchNative(m_iGlueHandle, event.getPointerId(ptrIndex), event.getX(ptrIndex), event.getY(ptrIndex), Cross_JavaMain.kCross_Event_TouchesEnded);
        break;
      }

      // up events
      case MotionEvent.ACTION_UP: {
        // The per-pointer end is sent before the check below, so it goes out even when no touch
        // was in progress.
        onMultiTouchNative(m_iGlueHandle, event.getPointerId(0), event.getX(0), event.getY(0), Cross_JavaMain.kCross_Event_TouchesEnded);

        if (!this.m_bHasTouchesBegan) {
          Cross_JavaLog.Warn(Cross_JavaMain.k_strTag, "onTouch: ACTION_UP called, but no motion in progress");
          return(true);
        }

        // A down at 0 ms (count 1) and an up at 120 ms give 120 ≤ 150, so a single tap. A second
        // down at 200 ms (count 2) and an up at 300 ms give 300 ≤ 350, so a double tap, and the
        // count drops to 0. A double tap is therefore preceded by a single tap.
        ljTimeDiff = SystemClock.elapsedRealtime() - this.m_iTouchesBeganTime;
        
        // single tap
        if (ljTimeDiff <= SINGLE_TAP_TIMEOUT &&
            this.m_iTouchesBeganCount == 1)
          onTouchNative(m_iGlueHandle, GLUE_GESTURE_SINGLE_TAP, this.m_bHasTouchesBegan, this.m_bIsPtrOneActive, event.getX(0), event.getY(0), 0.0f, 0.0f); 

        // double tap
        else if (ljTimeDiff <= DOUBLE_TAP_TIMEOUT &&
                 this.m_iTouchesBeganCount == 2)
        {
          onTouchNative(m_iGlueHandle, GLUE_GESTURE_DOUBLE_TAP, this.m_bHasTouchesBegan, this.m_bIsPtrOneActive, event.getX(0), event.getY(0), 0.0f, 0.0f);
          this.m_iTouchesBeganCount = 0;
        }
        
        // not a tap gesture, reset the counter
        else
          this.m_iTouchesBeganCount = 0;
     
        type    = GLUE_TOUCH1_UP;

        this.m_bHasTouchesBegan = false;
        this.m_bIsPtrOneActive  = false;

        X1 = event.getX(0);
        Y1 = event.getY(0);
        
        X2 = 0;
        Y2 = 0;

        break;
      }
    }

    onTouchNative(m_iGlueHandle, type, this.m_bHasTouchesBegan, this.m_bIsPtrOneActive, X1, Y1, X2, Y2);

    // we handled it
    return(true);
  }

  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    Cross_JavaLog.Debug(Cross_JavaMain.k_strTag, "onAccuracyChanged: called, sensor: " + sensor.toString() + " new accuracy: " + accuracy); 
  }
  
  public void onSensorChanged(SensorEvent pEvent) {
   switch( pEvent.sensor.getType() )
   {
     // Accelerometer and gyroscope values pass through as raw x, y, z in SensorManager units (m/s²
     // and rad/s), without the glue handle.
     case Sensor.TYPE_ACCELEROMETER:
       onSensorChangedNative(kCross_Sensor_Accelerometer, pEvent.values[0], pEvent.values[1], pEvent.values[2]);
       break;

    case Sensor.TYPE_GYROSCOPE:
       onSensorChangedNative(kCross_Sensor_RotationRate, pEvent.values[0], pEvent.values[1], pEvent.values[2]);
       break;

     case TYPE_GAME_ROTATION_VECTOR:
     case Sensor.TYPE_ROTATION_VECTOR:
       // A 16-element array holds the 4x4 matrix form that getRotationMatrixFromVector and
       // getOrientation accept.
       float[] fpOrientation = new float[3];
       float[] fpRawRotMat   = new float[16];
       float[] fpNewRotMat   = new float[16];

       // Create the rotation matrix from the vectors
       SensorManager.getRotationMatrixFromVector(fpRawRotMat, pEvent.values);
     
       // Swap the axis due to screen orientation setting
       SensorManager.remapCoordinateSystem(fpRawRotMat, SensorManager.AXIS_X, SensorManager.AXIS_Y, fpNewRotMat);

       // Convert the matrix to orientation, fill the orientation array
       SensorManager.getOrientation(fpNewRotMat, fpOrientation);

       // With AXIS_X and AXIS_Y the remap leaves the axes unchanged, so these are azimuth, pitch
       // and roll in radians in the device's natural frame.
       onSensorChangedNative( kCross_Sensor_Attitude, fpOrientation[0], fpOrientation[1], fpOrientation[2] );
       break;
     // Should never occur
     default:
       return;
   }        
  }

  /**
   * Registers a listener for activity results.
   */
  public void RegisterActivityResult(Cross_JavaListeners.ActivityResult pListener)
  {
    m_ppActivityResults.add(pListener);
  }
  
  public void UnregisterActivityResult(Cross_JavaListeners.ActivityResult pListener)
  {
    // remove drops only the first equal entry, so a listener added twice needs two calls.
    m_ppActivityResults.remove(pListener);
  }

  public void RegisterPauseable(Cross_JavaListeners.Pauseable pListener)
  {
    m_ppPauseables.add(pListener);
  }
  
  public void UnregisterPauseable(Cross_JavaListeners.Pauseable pListener)
  {
    m_ppPauseables.remove(pListener);
  }
  
  public static void RegisterModule(int moduleCode, Object pClass)
  {
    // Only code 4096 is recognised, the same code onActivityResult routes to the picker. pClass
    // must then be a Cross_JavaPhotoPicker or the cast throws ClassCastException; other codes are
    // ignored.
    switch (moduleCode)
    {
      case 4096:
        m_pPhotoPicker = (Cross_JavaPhotoPicker) pClass;
        break;
    }
  }
  
  private void WARN(boolean bCheck, String strMessage)
  {
    // Logs only when the check fails, like a non-fatal assertion.
    if (!bCheck)
      Cross_JavaLog.Warn(Cross_JavaMain.k_strTag, strMessage);
  }
  
  public void RegisterSensor(Sensor pSensor, int iSampleRate)
  {
    if (pSensor != null)
      m_pSensorManager.registerListener(this, pSensor, iSampleRate);
  }

  public void EnableSensor(int iSensor)
  {
    // Each sensor is looked up once: after it is found, the null check turns repeat calls into
    // no-ops. An unsupported sensor stays null, logs again and is retried on each call.
    // Registration starts immediately, and onResume and onPause handle it afterwards; unknown ids
    // do nothing.
    switch(iSensor)
    {
      case kCross_Sensor_Accelerometer:
        if (m_pAccelerometer == null)
        {
          m_pAccelerometer = m_pSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
          WARN(m_pAccelerometer != null, "Accelerometer sensor is not supported");
          RegisterSensor(m_pAccelerometer, SENSOR_SAMPLE_RATE);
        }
        break;
 
     case kCross_Sensor_Attitude:
        if (m_pAttitude == null)
        {
          // Events from this type are turned into orientation angles by onSensorChanged.
          m_pAttitude = m_pSensorManager.getDefaultSensor(m_iTypeRotVec);
          
          WARN(m_pAttitude != null, "Attitude sensor is not supported");
          RegisterSensor(m_pAttitude, SENSOR_SAMPLE_RATE);
        }
        break;

      case kCross_Sensor_RotationRate:
        if (m_pRotationRate == null)
        {
          m_pRotationRate = m_pSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
          WARN(m_pRotationRate != null, "Gyroscope sensor is not supported");
          RegisterSensor(m_pRotationRate,  SENSOR_SAMPLE_RATE);
        }
        break;
        
      default:
        break;
    }
  }
  
  public void AddView(View pView, ViewGroup.LayoutParams pParams)
  {
    // Both methods do nothing until onCreate has created the static layout.
    if (m_pMainLayout != null)
      m_pMainLayout.addView(pView, pParams);
  }
  
  public void RemoveView(View pView)
  {
    if (m_pMainLayout != null)
      m_pMainLayout.removeView(pView);
  }

  /*
   * Native interface
   */
  private native int loadCrossGlueNative(String pFilesDir, String pExternalDir, AssetManager manager, byte[] savedState);
  /**
   * Every native call below except onSensorChangedNative takes the handle from
   * loadCrossGlueNative, and none may use it after unloadCrossGlueNative.
   */
  private native void unloadCrossGlueNative(int iGlueHandle);

  private native void onConfigurationChangedNative(int iGlueHandle);
  private native void onDestroyNative(int iGlueHandle);
  private native void onKeyNative(int iGlueHandle, int iAction, int iKeyCode, int iUnicodeChar, String strMultiChar);
  private native void onLowMemoryNative(int iGlueHandle);
  private native void onMultiTouchNative(int iGlueHandle, int iPointerId, float fX, float fY, int iEventType);
  private native void onPauseNative(int iGlueHandle);
  private native void onResumeNative(int iGlueHandle);
  private native byte[] onSaveInstanceStateNative(int iGlueHandle);

  private native void onSensorChangedNative(int iSensor, float fX, float fY, float fZ);

  private native void onStartNative(int iGlueHandle);
  private native void onStopNative(int iGlueHandle);

  private native void onSurfaceChangedNative(int iGlueHandle, Surface pSurface, int iFormat, int iWidth, int iHeight);
  private native void onSurfaceCreatedNative(int iGlueHandle, Surface pSurface);
  private native void onSurfaceDestroyedNative(int iGlueHandle, Surface pSurface);
  private native void onSurfaceRedrawNeededNative(int iGlueHandle, Surface pSurface);

  private native void onTouchNative(int iGlueHandle, int iAction, boolean bHasTouchesBegan, boolean bIsPtrOneActive, float fX1, float fY1, float fX2, float fY2);

  private native void onUpdateTimerNative(int iGlueHandle);
  private native void onWindowFocusChangedNative(int iGlueHandle, boolean bHasFocus);
  
  /*
   * Load the native cross glue code on classload
   */
  static {
    // Runs at class initialisation, before any native method can be called; if the library is
    // missing, loading throws UnsatisfiedLinkError.
    System.loadLibrary("Cross_App");
  }
}
