/*
 * Static helpers that give callers access to Android platform services through the current
 * Activity: network address lookup, build and version info, storage paths and OBB expansion files,
 * display size, density and rotation, dialogs, restart and exit, e-mail and browser intents, and a
 * subtitle TextView. The methods do not call one another, except that the OBB methods read the
 * app's version code through Cross_GetVersionCode. The only shared state is the subtitle box size:
 * Cross_JInitSubtitlesTextView sets it and Cross_SetTextViewString reads it, so initialisation
 * must come first.
 */
package com.cyrano.crossos_android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;

public class Cross_JavaHelper
	{
	
	/**
	 * Tag passed to every Cross_JavaLog call in this class.
	 */
	private final static String k_strTag = "Cross_JavaHelper";

	
	// Extra public directory types
	// See Cross_GetSpecialDir
	public final static int DIRECTORY_ALARMS = 0;
	public final static int DIRECTORY_DCIM = 1;
	public final static int DIRECTORY_DOWNLOADS = 2;
	public final static int DIRECTORY_MOVIES = 3;
	public final static int DIRECTORY_MUSIC = 4;
	public final static int DIRECTORY_NOTIFICATIONS = 5;
	public final static int DIRECTORY_PICTURES = 6;
	public final static int DIRECTORY_PODCASTS = 7;
	public final static int DIRECTORY_RINGTONES = 8;

	// OBB enums
	public final static int OBB_MAIN = 1;
	public final static int OBB_PATCH = 2;

	public Cross_JavaHelper()
		{
		Cross_JavaLog.Debug( k_strTag, "Hello from Cross_JavaHelper constructor" );
		}

	public static void Test()
		{
		Cross_JavaLog.Debug( k_strTag, "Hello from java" );
		}

	public void TestNonStatic()
		{
		Cross_JavaLog.Debug( k_strTag, "Hello from java" );
		}

	public static void Test( String oString )
		{
		Cross_JavaLog.Debug( k_strTag, "Hello from java Test( jstring )" + oString );
		}

	public void TestNonStatic( String oString )
		{
		Cross_JavaLog.Debug( k_strTag, "Hello from java TestNonStatic( jstring )" + oString );
		}

	// Return the local ip address as an Inet4Address class
	public static InetAddress Cross_GetLocalIPAddress()
		{
		// Walks each network interface and each of its addresses in enumeration order and returns
		// the first IPv4 address that is not loopback; returns null when there is none or when a
		// SocketException is thrown.
		try
			{
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
				{
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
					{
					InetAddress inetAddress = enumIpAddr.nextElement();

					if ( !inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address) )
						{
						Cross_JavaLog.Debug( k_strTag, "Local ip determined to be: " + inetAddress.getHostAddress() );
						return inetAddress;
						}
					}
				}
			}
		catch ( SocketException ex )
			{
			Cross_JavaLog.Error( k_strTag, "Cross_GetLocalIpAddress: " + ex.toString() );
			}
		return null;
		}

	public static boolean Cross_IsEmulator()
		{
		// Treats a build manufacturer string of exactly "unknown" as the sign of an emulator.
		return android.os.Build.MANUFACTURER.equals( "unknown" );
		}

	public static String Cross_GetSpecialDir( int iWhichDir )
		{
		// Only DIRECTORY_PICTURES is mapped; every other code, including the other DIRECTORY_*
		// constants, falls through the switch and returns null.
		String strDefinitiveDir = null;

		switch (iWhichDir)
			{
			case DIRECTORY_PICTURES:
				strDefinitiveDir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ).toString();
				break;
			}
		return(strDefinitiveDir);
		}

	public static String Cross_GetTempCacheDir( Activity oActivity )
		{
		File pExtCacheDir = oActivity.getExternalCacheDir();

		// null while external storage is unavailable
		return(pExtCacheDir != null ? pExtCacheDir.toString() : null);
		}

	public static void Cross_JavaMessageBox( final Activity activity, final String coTitle, final String coMsg )
		{
		Cross_JavaLog.Debug( k_strTag, "title: " + coTitle + " message: " + coMsg );

		// The dialog is built and shown on the UI thread, so this returns right away and does not
		// wait for the user to dismiss it.
		activity.runOnUiThread( new Runnable()
			{
			public void run()
				{
				AlertDialog.Builder oBuilder = new AlertDialog.Builder( activity );
				oBuilder.setTitle( coTitle );
				oBuilder.setMessage( coMsg );
				oBuilder.setCancelable( true );
				oBuilder.show();
				}
			} );
		}

	// XOR the various fields of the incoming int to generate
	// a unique (almost guaranteed) code
	public static int Cross_MakeUnique( Activity activity, int i )
		{
		// Splits i into four bytes with the lowest byte in inc[0], XORs byte j of the board, CPU
		// ABI and serial strings into inc[j % 4], then packs inc[0] as the highest byte, so byte
		// order is reversed. For example, i = 0x01020304 starts as inc {04,03,02,01}, which before
		// any XOR would pack back to 0x04030201. Any exception leaves the result at 0.
		int iRetval = 0;
		// Do a simple xor of the device identifier..
		try
			{
			byte[] board = android.os.Build.BOARD.getBytes();
			byte[] cpu = android.os.Build.CPU_ABI.getBytes();
			byte[] serial = android.os.Build.SERIAL.getBytes();
			byte[] inc = new byte[4];

			int iBoard = board.length;
			int iCpu = cpu.length;
			int iSerial = serial.length;

			inc[0] = (byte) ((i & 0x000000ff) >> 0);
			inc[1] = (byte) ((i & 0x0000ff00) >> 8);
			inc[2] = (byte) ((i & 0x00ff0000) >> 16);
			// Shifting 0xff000000 right sign-extends, but the byte cast keeps only the low eight
			// bits, so inc[3] is still the top byte of i.
			inc[3] = (byte) ((i & 0xff000000) >> 24);

			// xor all the supplied junk
			for (int j = 0; (j < iBoard ) || (j < iCpu) || (j < iSerial); j++)
				{
				// The loop runs to the longest of the three arrays; a shorter array simply stops
				// contributing once j passes its length.
				if (j < iBoard) inc[j % 4] ^= board[j];
				if (j < iCpu) inc[j % 4] ^= cpu[j];
				if (j < iSerial) inc[j % 4] ^= serial[j];
				}

			// convert back to an int
			{
			iRetval = 0;
			// Masking with 0xff stops a negative byte from sign-extending and setting the higher
			// bits of the result.
			iRetval |= inc[0]&0xff;
			iRetval = iRetval << 8;
			iRetval |= inc[1]&0xff;
			iRetval = iRetval << 8;
			iRetval |= inc[2]&0xff;
			iRetval = iRetval << 8;
			iRetval |= inc[3]&0xff;
			}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		return(iRetval);
		}

	public static void Cross_ForceRestart( Activity pActivity )
		{
		// Delay in milliseconds before the alarm relaunches the activity; raised to 500 when the
		// manufacturer is "htc", compared case-insensitively.
		int iWaitin = 100;

		if ( android.os.Build.MANUFACTURER.toLowerCase().compareTo( "htc" ) == 0 )
			iWaitin = 500;

		// The RTC alarm fires a PendingIntent that starts the same activity class again. It must
		// be set before killProcess, because nothing in this process runs after that call.
		AlarmManager pAlarm = (AlarmManager) pActivity.getSystemService( Context.ALARM_SERVICE );

		pAlarm.set(	AlarmManager.RTC,
					System.currentTimeMillis() + iWaitin,
		        	PendingIntent.getActivity( pActivity, 0, new Intent( pActivity, pActivity.getClass() ), 0 ) );

		pActivity.finish();

		Process.killProcess( Process.myPid() );
		}

	public static void Cross_ForceExit( Activity pActivity )
		{
		// Same as Cross_ForceRestart but schedules no relaunch.
		pActivity.finish();
		Process.killProcess( Process.myPid() );
		}

	public static String Cross_GetLocale( final Activity activity )
		{
		// Returned in Locale.toString form, such as "en_US".
		Locale oLocale = activity.getResources().getConfiguration().locale;
		String strLocale = oLocale.toString();
		Cross_JavaLog.Debug( k_strTag, "locale: " + strLocale );
		return strLocale;
		}

	public static String Cross_GetVersionName( Activity activity )
		{
		try
			{
			// Returns null if the package lookup fails.
			return activity.getPackageManager().getPackageInfo( activity.getPackageName(), 0 ).versionName;
			}
		catch ( PackageManager.NameNotFoundException e )
			{
			Cross_JavaLog.Error( k_strTag, e.getMessage() );
			}
		return null;
		}

	public static int Cross_GetVersionCode( Activity activity )
		{
		try
			{
			// Returns -1 if the package lookup fails; the OBB methods then make no loop passes.
			return activity.getPackageManager().getPackageInfo( activity.getPackageName(), 0).versionCode;
			}
		catch ( PackageManager.NameNotFoundException e )
			{
			Cross_JavaLog.Error( k_strTag, e.getMessage() );
			}
		return -1;
		}

	public static int Cross_AndroidVersion()
		{
		return android.os.Build.VERSION.SDK_INT;
		}

	public static String Cross_GetDeviceManufacturer()
		{
		return android.os.Build.MANUFACTURER;
		}

	public static void Cross_WipeDir( String strDir )
		{
		// Deletes only the direct entries; File.delete returns false for a non-empty subdirectory,
		// and the results are ignored.
		File pDir = new File( strDir );
		if ( pDir.isDirectory() )
			{
			String[] strEntries = pDir.list();
			for (int i = 0; i < strEntries.length; i++)
				{
				new File( pDir, strEntries[i]).delete();
				}
			}
		else
			{
			Cross_JavaLog.Error( k_strTag, "Cross_WipeDir: " + strDir + " is not a directory" );
			}
		}

	public static int Cross_GetActivityWidth( Activity activity )
		{
		// The decor view reports 0 until the window has been laid out.
		return activity.getWindow().getDecorView().getWidth();
		}

	public static int Cross_GetActivityHeight( Activity activity )
		{
		return activity.getWindow().getDecorView().getHeight();
		}

	public static void Cross_SetSurfaceSize( int iW, int iH )
		{
		Cross_JavaMain.SetSurfaceSize( iW, iH );
		}

	public static float Cross_GetActivityRatio( Activity activity )
		{
		// Width divided by height as floats, so 1920x1080 gives about 1.778; before layout both
		// are 0 and the result is NaN.
		View v = activity.getWindow().getDecorView();
		int iWidth = v.getWidth();
		int iHeight = v.getHeight();
		return (float)iWidth / iHeight;
		}

	public static float Cross_GetDPI( Activity activity )
		{
		// Logical density times the 160 baseline, so a density of 2.0 gives 320.
		DisplayMetrics oDM = new DisplayMetrics();

		Display oDisplay = activity.getWindowManager().getDefaultDisplay();
		oDisplay.getMetrics( oDM );
		return oDM.density * DisplayMetrics.DENSITY_DEFAULT;
		}
		
	public static float Cross_GetDPI_X( Activity activity )
		{
		DisplayMetrics oDM = new DisplayMetrics();

		Display oDisplay = activity.getWindowManager().getDefaultDisplay();
		oDisplay.getMetrics( oDM );
		// Physical pixels per inch along the x axis, as reported by the display.
		return oDM.xdpi;
		}

	public static float Cross_GetDPI_Y( Activity activity )
		{
		DisplayMetrics oDM = new DisplayMetrics();

		Display oDisplay = activity.getWindowManager().getDefaultDisplay();
		oDisplay.getMetrics( oDM );
		return oDM.ydpi;
		}

	public static boolean Cross_IsNaturalDeviceOrientationPortrait( final Activity activity )
		{
		// Combines the current rotation with the configured orientation: for example, rotation 0
		// with a landscape configuration means the device's natural orientation is landscape, so
		// the method returns false.
		WindowManager lWindowManager = (WindowManager) activity.getSystemService( Context.WINDOW_SERVICE );
		Configuration cfg = activity.getResources().getConfiguration();
		int lRotation = lWindowManager.getDefaultDisplay().getRotation();

		// the natural orientation is landscape when an unrotated display reports landscape,
		// or a display rotated by 90/270 degrees reports portrait
		if ( ( ( lRotation == Surface.ROTATION_0 || lRotation == Surface.ROTATION_180 ) && cfg.orientation == Configuration.ORIENTATION_LANDSCAPE ) ||
			 ( ( lRotation == Surface.ROTATION_90 || lRotation == Surface.ROTATION_270 ) && cfg.orientation == Configuration.ORIENTATION_PORTRAIT ) )
			{
			return false;
			}
		else
			{
			return true;
			}
		}

	public static int Cross_GetDeviceRotation( final Activity activity )
		{
		// Converts the Surface rotation constant to degrees; any other value returns -1.
		final int iRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		switch (iRotation)
			{
			case Surface.ROTATION_0:
				return 0;
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
			}
		return -1;
		}

	// returns the path of the newest existing obb of the given type (or null)
	public static String Cross_CheckObb( Activity oActivity, int iWhichObb )
		{
		// Candidate path is external storage + "/Android/obb/<package>/main." or "/patch." +
		// version + "." + package + ".obb". With version code 12 it tries 12, 11, … down to 1 and
		// returns the first file that exists. Any other type code, or a version code of 0 or -1,
		// returns null.
		String strPathRetval = null;

		if (iWhichObb == OBB_MAIN || iWhichObb == OBB_PATCH)
			{
			StringBuilder sbPathBegin = new StringBuilder();
			sbPathBegin.append( Environment.getExternalStorageDirectory() );
			sbPathBegin.append( "/Android/obb/" );
			sbPathBegin.append( oActivity.getPackageName() );

			if (iWhichObb == OBB_MAIN)
				{
				sbPathBegin.append( "/main." );
				}
			else if ( iWhichObb == OBB_PATCH )
				{
				sbPathBegin.append( "/patch." );
				}

			int iVersion = Cross_GetVersionCode( oActivity );

			StringBuilder sbPathEnd = new StringBuilder();
			sbPathEnd.append( "." );
			sbPathEnd.append( oActivity.getPackageName() );
			sbPathEnd.append( ".obb" );

			for (int iCurBegin = iVersion; iCurBegin > 0; iCurBegin-- )
				{
				String strFilename = sbPathBegin.toString() + iCurBegin + sbPathEnd.toString();
				File pObbFile = new File( strFilename );
				if ( pObbFile.exists() )
					{
					Cross_JavaLog.Debug(k_strTag, sbPathBegin.toString() + iCurBegin + sbPathEnd.toString());
					strPathRetval = sbPathBegin.toString() + iCurBegin + sbPathEnd.toString();
					break;
					}
				}
			}
		return(strPathRetval);
		}

	// delete all existing obbs on this device for all previous versions
	public static boolean Cross_PurgeObb( Activity oActivity, int iWhichObb )
		{
		// Stays false only for an unknown type code; for main or patch it returns true whether or
		// not any file was deleted.
		boolean bReturn = false;

		if ( iWhichObb == OBB_MAIN || iWhichObb == OBB_PATCH )
			{
			bReturn = true;
			StringBuilder sbPathBegin = new StringBuilder();
			sbPathBegin.append( Environment.getExternalStorageDirectory() );
			sbPathBegin.append( "/Android/obb/" );
			sbPathBegin.append( oActivity.getPackageName() );

			if ( iWhichObb == OBB_MAIN )
				{
				sbPathBegin.append( "/main." );
				}
			else if ( iWhichObb == OBB_PATCH )
				{
				sbPathBegin.append( "/patch." );
				}

			int iVersion = Cross_GetVersionCode( oActivity );

			StringBuilder sbPathEnd = new StringBuilder();
			sbPathEnd.append( "." );
			sbPathEnd.append( oActivity.getPackageName() );
			sbPathEnd.append( ".obb" );

			// Checks every version from the current version code down to 1, so the file for the
			// current version code is deleted too; the results of delete are ignored.
			for ( int iCurBegin = iVersion; iCurBegin > 0; iCurBegin-- )
				{
				File pObbFile = new File( sbPathBegin.toString() + iCurBegin + sbPathEnd.toString() );
				if ( pObbFile.exists() )
					{
					Cross_JavaLog.Debug( k_strTag, "deleting: " + sbPathBegin.toString() + iCurBegin + sbPathEnd.toString() );
					pObbFile.delete();
					}
				}
			}
		return(bReturn);
		}

	public static boolean Cross_IsCameraAvailable( Activity oActivity )
		{
		// Checks the FEATURE_CAMERA system feature, which the package manager reports; the method
		// does not open a camera.
		boolean bReturn = oActivity.getPackageManager().hasSystemFeature( PackageManager.FEATURE_CAMERA );
		if (bReturn)
			Cross_JavaLog.Debug( k_strTag, "camera found" );
		else
			Cross_JavaLog.Debug( k_strTag, "camera NOT found" );

		return(bReturn);
		}

	// asks the media scanner to pick up the given image file
	public static void Cross_AddPhotoToGallery( Activity oActivity, String strFilename )
		{
		File f = new File( strFilename );
		if ( !f.exists() )
			{
			Cross_JavaLog.Error( k_strTag, String.format( "Cross_AddPhotoToGallery: %s not found", strFilename ) );
			}
		else
			{
			Intent oBroadcastIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE );
			Uri pPhotoUri = Uri.fromFile( f );
			oBroadcastIntent.setData( pPhotoUri );
			oActivity.sendBroadcast( oBroadcastIntent );
			}
		}


	public static void Cross_JInitSubtitlesTextView(	final Activity activity,
													TextView tv,
													float fTop,
													float fBottom,
													float fFontSize,
													float fXScale,
													int iShadowColor,
													float fShadowDrop )
		{
		Cross_JavaLog.Debug( k_strTag, "Cross_JInitSubtitlesTextView: called. top: " + fTop + " bottom: " + fBottom + " fontSize: " + fFontSize + " scaleX: " + fXScale + " shadowColor: " + iShadowColor + " shadowDrop: " + fShadowDrop );

		tv.setGravity( Gravity.CENTER_HORIZONTAL );
		// Size is in raw pixels, not scaled units.
		tv.setTextSize( TypedValue.COMPLEX_UNIT_PX, fFontSize );
		tv.setTextScaleX( fXScale );
		tv.setBackgroundColor( Color.BLACK );
		tv.setTextColor( Color.WHITE );
		// Shadow blur radius and both x and y offsets all use fShadowDrop.
		tv.setShadowLayer( fShadowDrop, fShadowDrop, fShadowDrop, iShadowColor );

		// The box width comes from the decor view, which is 0 if the activity has not been laid
		// out yet. The box height is the requested font size. Cross_SetTextViewString uses both as
		// limits.
		m_iSubsBoxWidth = activity.getWindow().getDecorView().getWidth();
		m_iSubsBoxHeight = (int) fFontSize;

		// put the textview in its own layout, anchored bottom-center,
		// and add that layout on top of the activity's content
		RelativeLayout rl = new RelativeLayout( activity );
		// The RelativeLayout anchors the view at bottom centre, and addContentView lays it over
		// the existing content at full size.
		rl.setGravity( Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL );
		rl.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
		rl.addView( tv );
		activity.addContentView( rl.getRootView(), new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT ) );
		}

	public static void Cross_JDestroySubtitlesTextView( TextView tv )
		{
		Cross_JavaLog.Debug( k_strTag, "Cross_JDestroySubtitlesTextView: called" );
		// Only hides the view; its layout stays in the activity's view hierarchy.
		tv.setVisibility( View.GONE );
		}

	public static String Cross_GetTextViewString( TextView tv )
		{
		return tv.getText().toString();
		}

	public static void Cross_SetTextViewString( TextView tv, String jstrValue )
		{
		// Starts at the box height as the font size and shrinks it 1 px at a time until the text
		// fits the box width. For example, text measuring 720 px at 40 px in a 600 px box ends
		// near 33 px. This depends on Cross_JInitSubtitlesTextView having set the box size first.
		float fFontSize = m_iSubsBoxHeight;
		Paint oPaint = tv.getPaint();
		oPaint.setTextSize( fFontSize );
		while ( oPaint.measureText( jstrValue ) > m_iSubsBoxWidth )
			{
			fFontSize -= 1;
			oPaint.setTextSize( fFontSize );
			}
		Cross_JavaLog.Debug( k_strTag, "fontsize: " + fFontSize + " pixels" );
		tv.setTextSize( TypedValue.COMPLEX_UNIT_PX, fFontSize );
		tv.setText( jstrValue );
		}

	public static void Cross_JDoEmail( final Activity activity, String jstrSubj, String jstrBody, String jstrFile )
		{
		Cross_JavaLog.Debug( k_strTag, "Cross_JDoEmail" );
		Cross_JavaLog.Debug( k_strTag, "\t->Subj: " + jstrSubj );
		Cross_JavaLog.Debug( k_strTag, "\t->Body: " + jstrBody );
		Cross_JavaLog.Debug( k_strTag, "\t->Attach: " + jstrFile );

		// Passed to startActivityForResult so the activity's result callback can identify this
		// request.
		final int REQUEST_CODE = 4098;

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType( "text/html" );
		emailIntent.putExtra( android.content.Intent.EXTRA_SUBJECT, jstrSubj );
		emailIntent.putExtra( android.content.Intent.EXTRA_TEXT, Html.fromHtml( jstrBody ) );
		if (jstrFile != null)
			{
			emailIntent.putExtra( android.content.Intent.EXTRA_STREAM, Uri.parse( "file://" + jstrFile ) );
			}
		activity.startActivityForResult( emailIntent, REQUEST_CODE );
		}

	public static void Cross_JLaunchBrowser( Activity activity, String strUrl )
		{
		try
			{
			// A null URL makes Uri.parse throw NullPointerException, and no matching app throws
			// ActivityNotFoundException. Both are logged, and the caller gets no result either
			// way.
			Intent browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( strUrl ) );
			activity.startActivity( browserIntent );
			}
		catch ( NullPointerException npe )
			{
			Cross_JavaLog.Error( k_strTag, "Cross_JLaunchBrowser: url is null" );
			}
		catch ( ActivityNotFoundException anfe )
			{
			Cross_JavaLog.Error( k_strTag, "Cross_JLaunchBrowser: browser activity not found" );
			}
		}

	/**
	 * Subtitle box limits in pixels, 0 until Cross_JInitSubtitlesTextView sets them; shared by all
	 * callers.
	 */
	private static int m_iSubsBoxWidth = 0;
	private static int m_iSubsBoxHeight = 0;
	}
