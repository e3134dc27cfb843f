/*
 * Shows a themed dialog with a title, an image downloaded from a URL and a prompt, then reports
 * the user's answer or any failure to native code as an event code plus a message. The constructor
 * stores the texts and starts a worker thread. That thread waits the given delay, downloads and
 * decodes the image, scales it to fit the window and hands it to myListener. onComplete builds the
 * dialog on the UI thread, and the other myListener methods send the error event. Nothing is shown
 * until the image has loaded.
 */
package com.cyrano.crossos_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;

public class Cross_JavaMBoxWTheme
{
	LinearLayout mLayout;
    Dialog mDialog;
    myListener mListener;
 	/**
 	 * Runs the delay and the download; it is started at the end of the constructor.
 	 */
 	Thread mWorker;
	String mstrTitle;
	String mstrPrompt;
	String mstrYesButtonText;
	String mstrNoButtonText;
	int miStyle;
	
	/**
	 * Image limits as fractions of the activity's decor view: 80% of its width and 30% of its
	 * height.
	 */
	static final float kMaxWidth               = 0.8f;
	static final float kMaxHeight              = 0.3f;
	
	/**
	 * Event codes passed as iEvent to native code; no path here sends 0.
	 */
	static final int kCrs_MBox_Event_None     = 0; // No event
	static final int kCrs_MBox_Event_Positive = 1; // Positive response -- the user clicks/touched
	static final int kCrs_MBox_Event_Negative = 2; // Negative response -- the user clicks/touched
	static final int kCrs_MBox_Event_Error    = 3; // An error occurred
	
	/**
	 * Compared with miStyle above API 9; any value other than light gets the traditional theme.
	 */
	static final int kMessageBoxTheme_Light = 0;
	static final int kMessageBoxTheme_Dark = 1;
	
	/**
	 * The second argument is the exception message for errors, which may be null, and null for
	 * button events.
	 */
	private native void Cross_MBox_EventPacker_Native( int iEvent, String strMessage);

	Cross_JavaMBoxWTheme( final Activity pActivity, final int iStyle, String jstrTitle, final String jstrImageUrl, String jstrPrompt, String jstrYesButtonText, String jstrNoButtonText, final float fDelayTime)
	{
		miStyle = iStyle;
		mstrTitle = jstrTitle;
		mstrPrompt = jstrPrompt;
		mstrYesButtonText = jstrYesButtonText;
		mstrNoButtonText = jstrNoButtonText;
		
		mListener = new myListener();
		
    	mWorker = new Thread ()
    	{
            // run is synchronized because wait must hold the thread object's monitor; without it
            // wait throws IllegalMonitorStateException.
            @Override
       	 	public synchronized void run()
           	{
            	try
                {
		    		// Seconds to ms, cast after the multiply: a delay under 1 s must not become wait(0),
		    		// which waits forever.
		    		if ( fDelayTime > 0)
		    			wait( (long) (fDelayTime*1000));
		    		
		    		// A bad URL string throws MalformedURLException, which reaches
		    		// onMalformedURLException.
		    		URL bannerurl = new URL( jstrImageUrl);	
		    		// The download and decode run here on the worker thread, off the UI thread. Content
		    		// that is not an image is an IO error.
		    		InputStream bannerStream = bannerurl.openConnection().getInputStream();
		    		Bitmap bannerBM = BitmapFactory.decodeStream(bannerStream);
		    		bannerStream.close();
		    		// decodeStream returns null for undecodable data, and turning that into an
		    		// IOException sends it down the same error path as a failed download.
		    		if (bannerBM == null)
		    			throw new IOException("not an image: " + jstrImageUrl);
		    		int liScaledW = bannerBM.getWidth();
		    		int liScaledH = bannerBM.getHeight();
		    		// The decor view's current size, read from this worker thread, sets the bounds
		    		// for scaling.
		    		int liDispWidth = pActivity.getWindow().getDecorView().getWidth();
		    		int liDispHeight = pActivity.getWindow().getDecorView().getHeight();
		    		
		    		//Scale it down if it is bigger than the constraints in height and/or width
		    		if ( liScaledH > liDispHeight*kMaxHeight)
		    		{
		    			liScaledW = (int) (liScaledW * ((liDispHeight*kMaxHeight) / liScaledH) );
		    			liScaledH = (int) (liDispHeight*kMaxHeight);
		    		}
		    		
		    		if ( liScaledW > liDispWidth*kMaxWidth)
		    		{
		    			liScaledH = (int)(liScaledH * ((liDispWidth*kMaxWidth) / liScaledW));
		    			liScaledW = (int) (liDispWidth*kMaxWidth);
		    		}
		    		
		    		// Scaled without filtering, then handed to onComplete, which posts the dialog
		    		// to the UI thread.
		    		final Bitmap scaledBannerBM = Bitmap.createScaledBitmap( bannerBM, liScaledW, liScaledH, false);
		    		mListener.onComplete( pActivity, scaledBannerBM);
		    		
	            }
	            catch (MalformedURLException e)
	            {
	            	mListener.onMalformedURLException( e);
	            }
	            catch (IOException e)
	            {
	            	mListener.onIOException( e);
	            }
	            catch (InterruptedException e)
	            {
					// Restores the interrupt flag, which the exception cleared, before reporting
					// the error.
					Thread.currentThread().interrupt();
					mListener.onInterruptedException( e);
				}
           	}
        };
        mWorker.start();
	}

	private class myListener  
	{
		/**
		 * Called on the worker thread and only posts work; every view and the dialog are made on
		 * the UI thread.
		 */
		public void onComplete( final Activity activity, final Bitmap bitmap)
		{
	    	// Process: Success!
            activity.runOnUiThread(
	    		new Runnable()
	    		{
	    			public void run()
	    			{
	    				TextView tv = new TextView( activity );
	    		        tv.setText(mstrTitle);
	    		        tv.setGravity(Gravity.CENTER_HORIZONTAL);
	    		        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
	    		        
	    		        ImageView iv = new ImageView( activity);
	    		        iv.setImageBitmap(bitmap);
	    		    		    		      
	    		        TextView tv2 = new TextView( activity ) ;
	    		        tv2.setText(mstrPrompt);
	    		        tv2.setGravity(Gravity.CENTER_HORIZONTAL);
	    		        tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
	    		        
	    		        LinearLayout ll = new LinearLayout( activity);
	    		        ll.setOrientation( LinearLayout.VERTICAL);
	    		        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

	    		        // Title, image and prompt stack vertically in that order.
	    		        ll.addView(tv);
	    		        ll.addView(iv);
	    		        ll.addView(tv2);
	    		        
	    		        ScrollView sv = new ScrollView(activity);
	    		        // ll has no parent, so getRootView returns ll itself; the scroll view lets
	    		        // content taller than the dialog scroll.
	    		        sv.addView( ll.getRootView());	    		    		             
	    		        
	    		        //Themed builder constructor is looked up by reflection on newer API versions
	    		        AlertDialog.Builder builder = null;
	    		        // Above API 9, the theme-taking Builder constructor is looked up by
	    		        // reflection. The light style also turns both texts black. A reflection
	    		        // failure sends the error event instead of the dialog.
	    		        if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD )
	    		        {
	    		        	// Dark, or any style other than light, keeps THEME_TRADITIONAL and the
	    		        	// default text colours.
	    		        	int liStyle = AlertDialog.THEME_TRADITIONAL;
	    		    		if ( miStyle == kMessageBoxTheme_Light)
	    		    		{
	    		    			tv.setTextColor(Color.BLACK);
	    		    			tv2.setTextColor(Color.BLACK);
	    		    			liStyle = AlertDialog.THEME_HOLO_LIGHT;
	    		    		}
	    		    		
	    		    		try
	    		    		{
	    		    			Class<AlertDialog.Builder> c = AlertDialog.Builder.class;
		    		    	    Class[] partypes = new Class[2];
		    		    	    partypes[0] = Context.class;
		    		    	    partypes[1] = int.class;
		    		    	    Constructor<AlertDialog.Builder> constructor = c.getConstructor(partypes);
		    		    	    builder = constructor.newInstance(activity, liStyle);
		    				} 
	    		    		catch (Exception e)
	    		    		{
		    					e.printStackTrace();
		    					Cross_MBox_EventPacker_Native( kCrs_MBox_Event_Error, e.getMessage() );
		    					return;
		    				}
	    		        }
	    		        else
	    		        	builder = new AlertDialog.Builder(activity);
	    		    		            
	    		        // Add the buttons. The dialog closes only through them, so native code
	    		        // always gets an event.
	    		        builder
	    		               .setView(sv)
	    		               .setCancelable(false)
	    		               .setPositiveButton(mstrYesButtonText, new DialogInterface.OnClickListener()
	    		               {
	    		                   public void onClick(DialogInterface dialog, int id)
	    		                   {
	    		                       // Each button cancels the dialog before sending its event
	    		                       // with a null message.
	    		                       dialog.cancel();
	    		                       Cross_MBox_EventPacker_Native( kCrs_MBox_Event_Positive, null);
	    		                   }
	    		               })
	    		               .setNegativeButton(mstrNoButtonText, new DialogInterface.OnClickListener()
	    		               {
	    		                   public void onClick(DialogInterface dialog, int id)
	    		                   {
	    		                       dialog.cancel();
	    		                       Cross_MBox_EventPacker_Native( kCrs_MBox_Event_Negative, null);
	    		                   }
	    		               });

	    		        // Create the AlertDialog
	    		        AlertDialog alertDialog = builder.create();
	    		        alertDialog.show();
	    			}
				}
			 );
		}
        		
		/**
		 * Each error handler sends event 3 with the exception's message, and no dialog is shown.
		 */
		public void onMalformedURLException( MalformedURLException e)
		{
			// Process: Error case #1 - Malformed URL
			Cross_MBox_EventPacker_Native( kCrs_MBox_Event_Error, e.getMessage() );
			return;
		}
		   	
		public void onIOException( IOException e)
		{
			// Process: Error case #2 - IO error
			Cross_MBox_EventPacker_Native( kCrs_MBox_Event_Error, e.getMessage() );
			return;
		}
		
		public void onInterruptedException( InterruptedException e)
		{
			// Process: Error case #3 - interrupted while waiting
			Cross_MBox_EventPacker_Native( kCrs_MBox_Event_Error, e.getMessage() );
			return;
		}
	};
}
