/*
 * Plays one movie at a time from a file descriptor inside a caller-given rectangle of an activity,
 * and reports progress and results to native code. Play builds the surface; once the surface
 * exists its callback loads and prepares the movie. The prepared listener then starts playback and
 * a 40 ms timer that sends the position to native code and also carries out stop requests.
 * Completion, a back-key or native Stop, and load errors all end in hiding the surface and giving
 * focus back to the view that had it at construction. The playing, paused and stop-request flags
 * are shared by the listeners, the timer and the native-facing methods.
 */
package com.cyrano.crossos_android;

import android.app.Activity;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.media.MediaRecorder.AudioEncoder;
import android.media.MediaRecorder.OutputFormat;
import android.media.MediaRecorder.VideoEncoder;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnKeyListener;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.FileDescriptor;
import java.util.Locale;

public class Cross_JavaMoviePlayer implements  OnPreparedListener,
                                                OnCompletionListener,
                                                OnKeyListener,
                                                OnVideoSizeChangedListener
{
    private static final String k_strTag = "Cross_JavaMoviePlayer";

    /**
     * True from a successful prepare until playback ends, fails or is shut down; unlike
     * MediaPlayer.isPlaying, it stays true while paused.
     */
    public boolean m_bIsPlaying = false;
    /**
     * Set only by a successful SetPaused(true); it is what lets SetPaused(false) resume.
     */
    public boolean m_bIsPaused = false;

    
    /**
     * One player is reused across plays, each ending with reset; ShutDown releases it and sets it
     * to null.
     */
    private MediaPlayer m_pMediaPlayer = new MediaPlayer();
    private SurfaceView m_pSurfaceView;
    private FileDescriptor m_pFileDescriptor;
    /**
     * A length of 0 means the whole descriptor is the movie and the offset is not used.
     */
    private long m_iLength;
    private long m_iOffset;
    private View m_pOldFocus;

    /**
     * Set by Stop and consumed by the timer task, which performs the stop on the handler's thread.
     */
    private boolean m_bRequestStop;
    
    private Handler m_pHandler;
    /**
     * Runs every kTimerDelay ms while a movie plays; onPrepared starts the chain and
     * FinishPlayback or ShutDown cancels it.
     */
    private Runnable m_pUpdateTimerTask;

    Cross_JavaMoviePlayer(Activity pActivity)
    {
        m_bIsPlaying = false;
        m_bIsPaused  = false;
        m_bRequestStop = false;
        
        m_pMediaPlayer.setOnCompletionListener(this);
        m_pMediaPlayer.setOnPreparedListener(this);
        m_pMediaPlayer.setOnVideoSizeChangedListener(this);
        
        // The view focused at construction, if any, gets focus back whenever playback ends, fails
        // or is shut down.
        m_pOldFocus = pActivity.getWindow().getCurrentFocus();
    
        // The Handler is bound to the looper of the thread that constructs this player, so the
        // timer task always runs on that thread.
        m_pHandler = new Handler();
    
        m_pUpdateTimerTask = new Runnable() 
        {
            public void run() 
            { 
                // Reposting first keeps the chain going; when a stop is handled, FinishPlayback's
                // removeCallbacks then cancels this very repost, so the chain ends.
                m_pHandler.postDelayed(this, kTimerDelay);

                if (m_bRequestStop)
                {
                    m_pMediaPlayer.stop();
                    m_bRequestStop = false;
                
                    FinishPlayback();
                }
                else
                {
                    // feed back playback time to the native side
    
                    final int iMilliseconds = m_pMediaPlayer.getCurrentPosition();
                    // The position arrives in milliseconds and native receives seconds as text,
                    // e.g. 1500 ms becomes 1.5f and is sent as "1.500000", with a point in any locale.
                    final float fSeconds = iMilliseconds * 0.001f;
                    
                    Cross_Movies_EventPacker_Native(kCrs_Movies_Update,
                                                   String.format(Locale.US, "%f", fSeconds));
                }
            }
        };
    }

    //
    // OnPreparedListener interface
    //
    
    public void onPrepared(MediaPlayer pPlayer)
    {
        Cross_JavaLog.Debug(k_strTag, "onPrepared called, getVideoWidth: " + 
            m_pMediaPlayer.getVideoWidth() + 
            " getVideoHeight: " + 
            m_pMediaPlayer.getVideoHeight());
        
        // Clears any pending tick so that only one timer chain runs, even if the player is
        // prepared again.
        m_pHandler.removeCallbacks(m_pUpdateTimerTask);
        
        m_pMediaPlayer.start();
        
        m_pHandler.postDelayed(m_pUpdateTimerTask, kTimerDelay);
    }
    
    //
    // OnCompletionListener 
    //
    
    public void onCompletion(MediaPlayer pPlayer)
    {
        Cross_JavaLog.Debug(k_strTag, "onCompletion called");
        
        FinishPlayback();
    }
    
    // 
    // OnKeyListener interface
    //
    
    public boolean onKey(View pView, int iKeyCode, KeyEvent pEvent)
    {
        Cross_JavaLog.Debug(k_strTag, "onKey: called");
    
        boolean bResult;
        
        if (iKeyCode == KeyEvent.KEYCODE_BACK)
        {
            Stop();
            bResult = true;
        }
        else
        {
            bResult = false;
        }
        
        return bResult;
    }
    
    //
    // OnVideoSizeChangedListener interface
    //

    public void onVideoSizeChanged(MediaPlayer pPlayer, int iWidth, int iHeight)
    {
        // Only the size of this object's own player is logged.
        if (pPlayer == m_pMediaPlayer)
        {
            Cross_JavaLog.Debug(k_strTag, "onVideoSizeChanged: width: " + iWidth + " height: " + iHeight);
        }
    }

    //
    // SurfaceHolder.Callback interface
    //
    
    private class Cross_SurfaceCallbacker implements SurfaceHolder.Callback
    {
        // Set once this play's movie is prepared on the player.
        private boolean m_bLoaded = false;

        /**
         * Size and format changes are only logged; the player keeps the holder it was given.
         */
        public void surfaceChanged(SurfaceHolder pHolder, int iFormat, int iWidth, int iHeight)
        {
            Cross_JavaLog.Debug(k_strTag, "callbacker: surfaceChanged called");
        }

        public void surfaceCreated(SurfaceHolder pHolder)
        {
            Cross_JavaLog.Debug(k_strTag, "callbacker: surfaceCreated called");
            
            try 
            {
                // A surface created again during playback, as when the app comes back from the
                // background, only gets the movie's display back.
                if (m_bLoaded && m_bIsPlaying)
                {
                    m_pMediaPlayer.setDisplay(pHolder);
                    return;
                }

                // Length 0 selects the overload that plays the whole descriptor; otherwise only
                // the bytes from the offset for the given length are used.
                if (0 == m_iLength)
                {
                    m_pMediaPlayer.setDataSource(m_pFileDescriptor);
                }
                else
                {
                    m_pMediaPlayer.setDataSource(m_pFileDescriptor, m_iOffset, m_iLength);    
                }
                
                m_pMediaPlayer.setDisplay(pHolder);
                // Synchronous prepare blocks until the movie is ready and throws on failure, which
                // lands in the catch below.
                m_pMediaPlayer.prepare();
                
                // m_bLoaded is per callbacker, and Play makes a new callbacker each time, so every
                // play loads its movie once.
                m_bIsPlaying = true;
                m_bLoaded = true;
                
                m_pSurfaceView.requestFocus(); // so that onKey messages get delivered
            } 
            catch(Exception ex) 
            {
                Cross_JavaLog.Error(k_strTag, "Cross_PlayMovieJava: " + ex.toString());

                m_bIsPlaying = false;
                
                // A failed prepare leaves the player in its error state; reset lets a later Play
                // set a new data source.
                m_pMediaPlayer.reset();

                if (m_pOldFocus != null)
                    m_pOldFocus.requestFocus();

                // Error sends the exception text as data, while Complete is not sent on this path.
                m_pSurfaceView.setVisibility(View.GONE);    
            
                Cross_Movies_EventPacker_Native(kCrs_Movies_Event_Error, ex.toString());
            }
        }

        /**
         * The player's display is not cleared here; a later surfaceCreated during playback sets it
         * again.
         */
        public void surfaceDestroyed(SurfaceHolder pHolder)
        {
            Cross_JavaLog.Debug(k_strTag, "callbacker: surfaceDestroyed called");
        }
    }

    // utils

    private String getDescriptionOfProfile(int iProfile)
    {
        CamcorderProfile pCamcorderProfile = CamcorderProfile.get(iProfile);
  
        StringBuilder strProfileInfo = new StringBuilder();

        strProfileInfo.append("--------------------------\n");
 
        strProfileInfo.append(pCamcorderProfile.toString());
        strProfileInfo.append("\n");

        strProfileInfo.append("\naudioBitRate: ").append(String.valueOf(pCamcorderProfile.audioBitRate));
        strProfileInfo.append("\naudioChannels: ").append(String.valueOf(pCamcorderProfile.audioChannels));
        strProfileInfo.append("\naudioCodec: ").append(getAudioCodec(pCamcorderProfile.audioCodec));
        strProfileInfo.append("\naudioSampleRate: ").append(String.valueOf(pCamcorderProfile.audioSampleRate));
        strProfileInfo.append("\nduration: ").append(String.valueOf(pCamcorderProfile.duration));
        strProfileInfo.append("\nfileFormat: ").append(getFileFormat(pCamcorderProfile.fileFormat));
        strProfileInfo.append("\nquality: ").append(String.valueOf(pCamcorderProfile.quality));
        strProfileInfo.append("\nvideoBitRate: ").append(String.valueOf(pCamcorderProfile.videoBitRate));
        strProfileInfo.append("\nvideoCodec: ").append(getVideoCodec(pCamcorderProfile.videoCodec));
        strProfileInfo.append("\nvideoFrameRate: ").append(String.valueOf(pCamcorderProfile.videoFrameRate));
        strProfileInfo.append("\nvideoFrameWidth: ").append(String.valueOf(pCamcorderProfile.videoFrameWidth));
        strProfileInfo.append("\nvideoFrameHeight: ").append(String.valueOf(pCamcorderProfile.videoFrameHeight));

        strProfileInfo.append("\n--------------------------");
        
        return strProfileInfo.toString();
    }

    /**
     * Only AMR_NB and DEFAULT have names; any other audio encoder code gives "unknown".
     */
    private String getAudioCodec(int iAudioCodec)
    {
        String strCodec;
        
        switch(iAudioCodec)
        {
            case AudioEncoder.AMR_NB:
                strCodec = "AMR_NB";
                break;
            
            case AudioEncoder.DEFAULT:
                strCodec = "DEFAULT";
                break;
                
            default:
                strCodec = "unknown";
                break;
        }
        
        return strCodec;
    }
    
    /**
     * Formats other than the four listed map to "unknown".
     */
    private String getFileFormat(int iFileFormat)
    {
        String strFormat;
        
        switch(iFileFormat)
        {
            case OutputFormat.DEFAULT:
                strFormat = "DEFAULT";
                break;
            
            case OutputFormat.MPEG_4:
                strFormat = "MPEG_4";
                break;
                
            case OutputFormat.RAW_AMR:
                strFormat = "RAW_AMR";
                break;
                
            case OutputFormat.THREE_GPP:
                strFormat = "THREE_GPP";
                break;
                
            default:
                strFormat = "unknown";
                break;
        }
        
        return strFormat;
    }
    
    /**
     * Video encoders other than the four listed map to "unknown".
     */
    private String getVideoCodec(int iVideoCodec)
    {
        String strCodec;
        
        switch(iVideoCodec)
        {
            case VideoEncoder.DEFAULT:
                strCodec = "DEFAULT";
                break;
            
            case VideoEncoder.H263:
                strCodec = "H263";
                break;
                
            case VideoEncoder.H264:
                strCodec = "H264";
                break;
                
            case VideoEncoder.MPEG_4_SP:
                strCodec = "MPEG_4_SP";
                break;
                
            default:
                strCodec = "unknown";
                break;
        }
        
        return strCodec;
    }

    /**
     * Shared end of playback for natural completion and handled stop requests: it puts the player
     * back to idle and tells native code the movie is complete.
     */
    private void FinishPlayback()
    {
        // reset returns the player to idle, so the next play's surfaceCreated can set a new data
        // source.
        m_pMediaPlayer.reset();
        
        m_bIsPlaying = false;
        // A pause ends with playback, so a later SetPaused(false) has nothing to resume.
        m_bIsPaused = false;
        
        m_pHandler.removeCallbacks(m_pUpdateTimerTask);
    
        m_pSurfaceView.setVisibility(View.GONE);    
        
        if (m_pOldFocus != null)
            m_pOldFocus.requestFocus();

        // Complete carries no data, whether the movie ran to its end or was stopped.
        Cross_Movies_EventPacker_Native(kCrs_Movies_Event_Complete, null);
    }
   
    // native interface

    public void ShutDown()
    {
        Cross_JavaLog.Debug(k_strTag, "shutDown: called");
    
        if (null != m_pMediaPlayer)
        {
            // The flag is checked too because a paused player reports isPlaying false, yet it
            // still has to be stopped.
            if (m_pMediaPlayer.isPlaying() || m_bIsPlaying)
            {
                Cross_JavaLog.Debug(k_strTag, "shutDown: stopping an ongoing player");
                
                m_pMediaPlayer.stop();
                m_bIsPlaying = false;
                m_bIsPaused = false;
            }
            
            m_pMediaPlayer.release();
            // After this SetVolume reports failure and Stop returns at once.
            m_pMediaPlayer = null;
        }
        
        m_pHandler.removeCallbacks(m_pUpdateTimerTask);
        
        if (null != m_pSurfaceView)
        {
            m_pSurfaceView.setVisibility(View.GONE);
        }
        
        if (m_pOldFocus != null)
            m_pOldFocus.requestFocus();
    }

    /**
     * Rectangle edges are in pixels within the activity; e.g. top 100, left 50, bottom 500, right
     * 690 gives a 640x400 view placed at (50,100).
     */
    public void Play(FileDescriptor pFileDesc, long iOffset, long iLength,
                     Activity pActivity,
                     int iTop, int iLeft, int iBottom, int iRight)
    {
        Cross_JavaLog.Debug(k_strTag, "Requested play on: [" + iLeft + "," + iTop + "] --> [" + iRight + "," + iBottom + "]");
        
        // Each call makes a new surface view and layout, adds them over the activity content, and
        // leaves loading to the surface callback.
        m_pSurfaceView = new SurfaceView(pActivity);
        m_pSurfaceView.setOnKeyListener(this);
        m_pSurfaceView.getHolder().addCallback(new Cross_SurfaceCallbacker());
        m_pSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Keeps the video surface drawn above the rest of the window, including the activity's own
        // views.
        m_pSurfaceView.setZOrderOnTop(true);
        m_pSurfaceView.setFocusable(true);
        // Focusability lets the view take focus after loading, so that its key listener gets the
        // back key.
        m_pSurfaceView.setFocusableInTouchMode(true);

        AbsoluteLayout pAbsLayout = new AbsoluteLayout(pActivity);
        AbsoluteLayout.LayoutParams pParams = new AbsoluteLayout.LayoutParams(iRight - iLeft,    // width
                                                                              iBottom - iTop,   // height
                                                                              iLeft,            // x
                                                                              iTop);            // y
        
        pAbsLayout.addView(m_pSurfaceView, pParams);
       
        RelativeLayout.LayoutParams pPlayerLayoutParams = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                                                          FrameLayout.LayoutParams.MATCH_PARENT);

        pActivity.addContentView(pAbsLayout.getRootView(), pPlayerLayoutParams);

        // The surface callback reads these three fields when it loads the movie.
        m_pFileDescriptor = pFileDesc;
        m_iLength = iLength;
        m_iOffset = iOffset;
    }
   
    public boolean SetVolume(float fVol)
    {
        boolean bResult;
        
        if (null != m_pMediaPlayer)
        {
            Cross_JavaLog.Debug(k_strTag, "SetVolume: " + fVol);

            // The same factor is used for both channels; MediaPlayer takes 0.0 for silence and 1.0
            // for full volume.
            m_pMediaPlayer.setVolume(fVol, fVol);

            bResult = true;
        }
        else
        {
            Cross_JavaLog.Error(k_strTag, "SetVolume: attempting to set volume on a NULL player");
            
            bResult = false;
        }
        
        return bResult;
    }

    /**
     * Returns false when the request does not fit the current state: pausing when the player is
     * not playing, or resuming without an earlier successful pause.
     */
    public boolean SetPaused(boolean bNextState)
    {
        if (bNextState)
        {
            if (!m_pMediaPlayer.isPlaying())
            {
                Cross_JavaLog.Debug(k_strTag, "SetPaused: can't pause, not currently playing");

                return false;
            }
            
            Cross_JavaLog.Debug(k_strTag, "SetPaused: PAUSE");

            m_pMediaPlayer.pause();
            
            m_bIsPaused = true;
        }
        else
        {
            if (!m_bIsPaused)
            {
                Cross_JavaLog.Debug(k_strTag, "SetPaused: can't UNPAUSE, player has been stopped");
                
                return false;   
            }
            
            Cross_JavaLog.Debug(k_strTag, "SetPaused: PLAY");
            
            m_pMediaPlayer.start();
            
            m_bIsPaused = false;
        }
       
        return true;
    }

    /**
     * Does nothing when there is no player or nothing is playing; otherwise the next timer tick
     * stops playback and sends Complete.
     */
    public void Stop()
    {
        if (null == m_pMediaPlayer || (!m_pMediaPlayer.isPlaying() && !m_bIsPlaying))
        {
            return;
        }
        
        m_bRequestStop = true; // the actual stop is performed by the update timer
    }
    
    // events

    final static int kCrs_Movies_Event_None = 0;
    /**
     * Update events carry the position in seconds as text, Complete carries null, and Error
     * carries the exception text.
     */
    final static int kCrs_Movies_Update = 1;
    final static int kCrs_Movies_Event_Complete = 2;
    final static int kCrs_Movies_Event_Error = 3;
    
    private native void Cross_Movies_EventPacker_Native(int iEventType, String strData);
    
    /**
     * 40 ms between ticks gives about 25 position updates per second, and it is also the longest
     * wait before a stop request takes effect.
     */
    final static long kTimerDelay = 40;
}
