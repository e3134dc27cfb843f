/*
 * Downloads or unpacks content into a local path through the bound InstallService, shows progress
 * in a Cross_JavaProgressBox, and forwards each event the service sends back to native code.
 * Binding starts at construction, and requests made before the connection exists are kept in the
 * m_ fields and replayed in onServiceConnected once the reply messenger is registered. A request
 * names a URL, a zip path, or neither; with neither, a license check obtains an expansion URL and
 * passes it to requestInstall. The same stored fields drive the retry button, while cancel
 * messages the service. CleanUp unregisters and unbinds.
 */
package com.cyrano.crossos_android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.cyrano.billing.Security;
import com.cyrano.billing.util.Base64;
import com.cyrano.billing.util.Base64DecoderException;
import com.cyrano.installer.InstallService;

public class Cross_JavaInstaller
{
	private static final String TAG = "Cross_JavaInstaller";
	
	//comms with install service
	Messenger m_pService = null;
	/**
	 * Set as soon as bindService is called, before any connection arrives, so request methods
	 * check m_pService as well.
	 */
	boolean m_bIsBound = false;
	
	//store request data if we're not ready to make a request
	Activity m_pActivity = null; 
	/**
	 * Whichever of m_strUrl and m_strZipPath is non-null picks the kind of request that a replay
	 * or a retry repeats; the request methods set one and null the other.
	 */
	String m_strUrl = null;
	String m_strZipPath = null;
	String m_strLocalPath = null;
	/**
	 * Once true, a stored URL is treated as one-off: onServiceConnected drops it after replaying
	 * it, and m_rpPositive ignores it and runs a new license check instead. Only
	 * requestInstallFromGoogle sets it in this class.
	 */
	boolean m_bUseDynamicURL = false;
	
	//when messages come back from install service, we forward them as pure C-style data
	private native void Cross_Installer_EventPacker_Native(int iEventType, String strPrefix, String strParam1, String strParam2, String strParam3);
	
	//install service tells UI what to do
    class IncomingHandler extends Handler 
    {
    	/**
    	 * The handler is built without a Looper argument, so it runs on the looper of the thread
    	 * that constructs this installer. That thread must have a looper.
    	 */
    	@Override
        public void handleMessage(Message msg) 
        {
        	// Each reply carries its data in a Bundle under "arg0" to "arg3". The prefix is always
        	// empty, and a missing arg3 is sent as an empty string, while arg1 and arg2 pass
        	// through as they are, possibly null.
        	Bundle oMsgData = msg.getData();
            Cross_Installer_EventPacker_Native(oMsgData.getInt("arg0"), "", oMsgData.getString("arg1"), oMsgData.getString("arg2"), oMsgData.getString("arg3") == null ? "" : oMsgData.getString("arg3"));
        }
    }
	
	//we don't talk to the install service, we message it
	private ServiceConnection m_pConnection = new ServiceConnection() 
	{
	    // Called by Android once bindService succeeds; the binder is wrapped in a Messenger so all
	    // further talk is by message.
	    public void onServiceConnected(ComponentName pClassName, IBinder pService) 
	    {
	    	Cross_JavaLog.Debug(TAG, "Service connected");
	        m_pService = new Messenger(pService);

	        try 
	        {
	        	Cross_JavaLog.Debug(TAG, "sending register message");
	            Message pMsg = Message.obtain(null, InstallService.MSG_REGISTER_CLIENT);
	            // replyTo tells the service where to send events, which IncomingHandler then
	            // receives.
	            pMsg.replyTo = m_pMessenger;
                m_pService.send(pMsg);
	        } 
	        catch (RemoteException e) {/*do nothing*/}
	        
	        // A non-null m_pActivity means a request was stored (while unbound, or the last one made,
	        // for a retry), so it is replayed now that m_pService exists. Registration is sent first
	        // so that replies to the replayed request reach m_pMessenger.
	        if(m_pActivity != null)
	        {
	        	Cross_JavaLog.Debug(TAG, "resending request");
	        	
	        	if(m_strUrl != null)
		        {
		        	// requestInstall runs again with the stored values, and since m_pService is
		        	// now set it starts the service instead of storing the request.
		        	requestInstall(m_pActivity, m_strUrl, m_strLocalPath);
		        	
		        	//if we were using a dynamic URL, clear it out here so we can get a new one on retry
		        	if(m_bUseDynamicURL)
		        	{
		        		m_strUrl = null;
		        	}
		        }
		        else if(m_strZipPath != null)
		        {
		        	requestInstallFromZip(m_pActivity, m_strZipPath, m_strLocalPath);
		        }
		        else
		        {
		        	Cross_JavaLog.Error(TAG, "onServiceConnected: huh?");
		        }
	        }
	    }

	    // Only the Messenger is dropped; m_bIsBound stays true, so requests made after this are
	    // stored for a replay rather than sent.
	    public void onServiceDisconnected(ComponentName pClassName) 
	    {
	    	Cross_JavaLog.Debug(TAG, "Service disconnected");
	        m_pService = null;	    
	    }
	};

	/**
	 * Receives the result of the license check started in requestInstallFromGoogle. On success it
	 * continues the install with the first expansion URL; on any failure it shows a message and
	 * leaves only retry enabled.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback
	{ 
	    public void allow(int policyReason)
	    {
	    	//grab the download url and forward it to the install handler
	    	String strUrl = m_pPolicy.getExpansionURL(0);
	    	Cross_JavaLog.Debug(TAG, "Allow.  expansionURL: " + strUrl);
	    	
	    	if(strUrl != null)
	    	{
		    	// m_strLocalPath was stored by requestInstallFromGoogle before the check began, so
		    	// the download goes to the path the caller asked for.
		    	requestInstall(m_pActivity, m_pPolicy.getExpansionURL(0), m_strLocalPath);
	    	}
	    	else
	    	{
	    		m_pProgressBox.setText(m_pActivity, "DOWNLOAD URL CAME BACK NULL");
			  	// Button and spinner changes are posted with runOnUiThread, so they run on the UI
			  	// thread whatever thread delivers this callback.
			  	m_pActivity.runOnUiThread(new Runnable() {
					public void run() {
						setRetryEnabled(true);
						setCancelEnabled(false);
						setIndeterminate(false);
				    }
				});
	    	}
	    }
	
	    public void dontAllow(int iPolicyCode)
	    {
	        Cross_JavaLog.Warn(TAG, "Denied: " + GetPolicyDesc(iPolicyCode));
	        
	        // Unlike allow, the failure paths check m_pActivity before they touch the UI.
	        if(m_pActivity != null)
	        {
	        	m_pProgressBox.setText(m_pActivity, "DENIED OBTAINING DOWNLOAD URL");
			  	m_pActivity.runOnUiThread(new Runnable() {
					public void run() {
						setRetryEnabled(true);
						setCancelEnabled(false);
						setIndeterminate(false);
				    }
				});
	        }
	    }
	
	    public void applicationError(int iErrorCode)
	    {
	        Cross_JavaLog.Error(TAG, "Error Code: " + GetPolicyDesc(iErrorCode));

	        if(m_pActivity != null)
	        {
	        	m_pProgressBox.setText(m_pActivity, "ERROR OBTAINING DOWNLOAD URL");
			  	m_pActivity.runOnUiThread(new Runnable() {
					public void run() {
						setRetryEnabled(true);
						setCancelEnabled(false);
						setIndeterminate(false);
				    }
				});
	        }
	    }
	    
	    /**
	     * Turns a numeric code into a label for the logs only. For example 561 gives
	     * "NOT_LICENSED", and any value not listed, such as 4, gives "UNKNOWN_POLICY_CODE".
	     */
	    private String GetPolicyDesc(int iPolicyCode)
	    {
	    	String strRet;
		    switch(iPolicyCode)
		    {
		    	case 256:	strRet = "LICENSED"; break;
		    	case 561:	strRet = "NOT_LICENSED"; break;
		    	
		    	case 291:	strRet = "ERROR_SERVER"; break;
		    	case 2:		strRet = "ERROR_NON_MATCHING_UID"; break;
		    	case 1:		strRet = "ERROR_INVALID_PACKAGE_NAME"; break;
		    	case 3:		strRet = "ERROR_NOT_MARKET_MANAGED"; break;
		    	
		    	default:	strRet = "UNKNOWN_POLICY_CODE"; break;
		    }
	    	
	    	return strRet;
	    }
	}
	
	private LicenseChecker m_pChecker;
	private LicenseCheckerCallback m_pLicenseCheckerCallback;
	private APKExpansionPolicy m_pPolicy;
	
	/**
	 * Passed as replyTo in both the register and unregister messages, so the service can match the
	 * two.
	 */
	final Messenger m_pMessenger = new Messenger(new IncomingHandler()); 
	
	//ui
	Cross_JavaProgressBox m_pProgressBox = null;
	
	//action after ui
	Runnable m_rpPositive = new Runnable()
	{
		public void run() 
		{
			if(m_strUrl != null && m_bUseDynamicURL == false)
	        {
				requestInstall(m_pActivity, m_strUrl, m_strLocalPath);
	        }
	        else if(m_strZipPath != null)
	        {
	        	requestInstallFromZip(m_pActivity, m_strZipPath, m_strLocalPath);
	        }
	        else
	        {
	        	requestInstallFromGoogle(m_pActivity, m_strLocalPath);
	        }
			
			// Retry is disabled and cancel enabled again, because a request is now in progress.
			setRetryEnabled(false);
            setCancelEnabled(true);
		}
	};
	
	/**
	 * Set as the positive button only by setDoneLook, once the install is finished.
	 */
	Runnable m_rpPositiveDone = new Runnable()
	{
		public void run() 
		{
			Cross_JavaHelper.Cross_ForceRestart(m_pActivity);
		}
	};
	
	/**
	 * Cancel only asks the service to stop its work; the result comes back as an event like any
	 * other.
	 */
	Runnable m_rpNegative = new Runnable()
	{
		public void run() 
		{
			// Before the service connects, or after it disconnected, there is nothing to cancel there.
			if (m_pService == null)
			{
				Cross_JavaLog.Error(TAG, "Can't cancel -- service not bound");
				return;
			}
			try 
			{
	            Message pMsg = Message.obtain(null, InstallService.MSG_CANCEL);
                m_pService.send(pMsg);
	        } 
	        catch (RemoteException e) 
	        {
	        	Cross_JavaLog.Error(TAG, "Could not send message.. service crashed? " + e.getMessage());
	        }
		}
	};
	
	/**
	 * Set as the negative button by setDoneLook, so after a finished install that button exits
	 * instead of cancelling.
	 */
	Runnable m_rpNegativeDone = new Runnable()
	{
		public void run() 
		{
			Cross_JavaHelper.Cross_ForceExit(m_pActivity);
		}
	};
	
	Cross_JavaInstaller(Activity pActivity)
	{
		Init(pActivity);
	}
	
	private void Init(Activity pActivity)
	{
		// The box starts with retry and cancel actions; setDoneLook can later swap them for
		// restart and exit.
		m_pProgressBox = new Cross_JavaProgressBox(pActivity, m_rpPositive, m_rpNegative);
		
		//bind to service
		doBindService(pActivity);
	}
	
	/**
	 * Unregisters and unbinds; call this before the activity goes away so the service stops
	 * sending to m_pMessenger.
	 */
	public void CleanUp(Activity pActivity)
	{
		m_pProgressBox.CleanUp();
		doUnbindService(pActivity);
	}
	
	/**
	 * Starts the download through startService with the URL and local path as extras, or stores
	 * them to be replayed once the service connects. A null URL given while unbound is stored too,
	 * and the replay then skips it because m_strUrl is null.
	 */
	public void requestInstall(Activity pActivity, String strUrl, String strLocalPath)
	{
		if(m_bIsBound == true  && m_pService != null)
		{
			// While bound, a null URL is only logged; nothing is stored for a retry. A URL is stored
			// so that m_rpPositive can retry it.
			if(strUrl == null)
			{
				Cross_JavaLog.Error(TAG, "Can't start download, url is null");
			}
			else
			{
				m_pActivity = pActivity;
				m_strUrl = strUrl;
				m_strZipPath = null;
				m_strLocalPath = strLocalPath;
				Intent pIntent = new Intent(pActivity.getApplicationContext(), InstallService.class);
		        
				pIntent.putExtra("strUrl", strUrl);
				pIntent.putExtra("strLocalPath", strLocalPath);
		        pActivity.getApplicationContext().startService(pIntent);
			}
		}
		else
		{
			Cross_JavaLog.Warn(TAG, "Can't make request -- service not bound, queueing");
	
			//save off the download request in case we're not bound
        	m_pActivity = pActivity;
        	m_strUrl = strUrl;
        	m_strZipPath = null;
        	m_strLocalPath = strLocalPath;
		}
	}
	
	/**
	 * Clears any stored URL or zip path and marks the URL as dynamic, so every retry goes through
	 * a new license check.
	 */
	public void requestInstallFromGoogle(Activity pActivity, String strLocalPath)
	{
		m_pActivity = pActivity;
		m_strUrl = null;
		m_strZipPath = null;
		m_strLocalPath = strLocalPath;
		m_bUseDynamicURL = true;
		
		Cross_JavaLog.Debug(TAG, "Doing lvl.  Package Name: " + pActivity.getPackageName());

		// The policy's stored data is keyed to this app and device through the package name and
		// Build.SERIAL.
		m_pPolicy = new APKExpansionPolicy(pActivity,
		        new AESObfuscator(new byte[] {
		        		1, 2, 3, 4, 5,
		        		6, 7, 8, 9, 10,
		        		11, 12, 13, 14, 15,
		        		16, 17, 18, 19, 20}, pActivity.getPackageName(), Build.SERIAL));
		
		//decode transformed key and use that.
		String base64EncodedPublicKey = "MIMAIDMIDgQ/pH+f5yQ4Ixo4GBavAyAxEJMwCDG3KRwFoLn7rAOexkVulxjGvKD4GiCBkDGQcliqEfGygXOEx/RDmvY8PTY3ca/+jsDf1GAWTVN0CL/MsBHVTcTvC+ikhCdi6DHGB3AVxudbRrr0taha8oN9Wrr/Z333zRvGWFbBmEwC1o7GRa+eoCcJX8m14MfPhbR/mdKP8fIl01jhPfzvmmvjL//5y2Zzhb5deu8xn0ycHNETErG9xtZYLTzS7DCdkzZw9bux0NTCmWPV7tHlFnjbE2M1b2auOKeb64zngmjBaXUCI0mNdHw1NfJ1w7nV3N0zR2Km+duMJy7DvjgbtR+CB1GuPlkvjDpCWoHG1O4TP4Eij1b7sSvWeekuCT08PwM6";
		byte[] rgOriginalPublicKey = null;
		String strPublicKey = null;
		try {
			// The embedded key is Base64-decoded and then run through Security.xorWithKey with
			// Security.generateTransform(). If decoding throws, strPublicKey is still null when
			// the checker is built.
			rgOriginalPublicKey = Base64.decode(base64EncodedPublicKey);
			strPublicKey = Security.xorWithKey(rgOriginalPublicKey, Security.generateTransform());
		} catch (Base64DecoderException e) {
			Cross_JavaLog.Error(TAG, "Base64DecoderException: " + e.getMessage());
		}
		
		m_pChecker = new LicenseChecker(pActivity, m_pPolicy, strPublicKey);
		m_pLicenseCheckerCallback = new MyLicenseCheckerCallback();
		// The call returns at once; the outcome arrives later in MyLicenseCheckerCallback.
		m_pChecker.checkAccess(m_pLicenseCheckerCallback);
	}
	
	/**
	 * Same store-or-send pattern as requestInstall, but the service gets the zip path. strZipPath
	 * must not be null on either path, since the send path calls substring on it and a stored null
	 * would not be replayed.
	 */
	public void requestInstallFromZip(Activity pActivity, String strZipPath, String strLocalPath)
	{
		if(m_bIsBound == true  && m_pService != null)
		{
			// Stored so that m_rpPositive can retry it.
			m_pActivity = pActivity;
			m_strUrl = null;
			m_strZipPath = strZipPath;
			m_strLocalPath = strLocalPath;
			Intent pIntent = new Intent(pActivity.getApplicationContext(), InstallService.class);
	        
	        pIntent.putExtra("strZipPath", strZipPath);
	        // The destination is the local folder plus the zip's file name. For example
	        // "/sdcard/a/data.zip" with "/files" gives "/files/data.zip"; a path with no '/' gives
	        // lastIndexOf -1, so the whole string is used.
	        pIntent.putExtra("strLocalPath", strLocalPath + "/" + strZipPath.substring(strZipPath.lastIndexOf('/') + 1, strZipPath.length()));
	        pActivity.getApplicationContext().startService(pIntent);
		}
		else
		{
			Cross_JavaLog.Warn(TAG, "Can't make request -- service not bound, queueing");
	
        	m_pActivity = pActivity;
        	m_strUrl = null;
        	m_strZipPath = strZipPath;
        	m_strLocalPath = strLocalPath;
		}
	}
	
	/**
	 * Unlike a request, this is not stored when unbound; it is only logged.
	 */
	public void stopService()
	{
		if(m_bIsBound == true  && m_pService != null)
		{
			try 
	        {
	            Message pMsg = Message.obtain(null, InstallService.MSG_STOP_SERVICE);
                m_pService.send(pMsg);
	        } 
	        catch (RemoteException e) 
	        {
	        	Cross_JavaLog.Error(TAG, "Could not send message.. service crashed? " + e.getMessage());
	        }
		}
		else
		{
			Cross_JavaLog.Error(TAG, "Can't make request -- service not bound");
		}
	}
	
	private void doBindService(Activity pActivity) 
	{
		// BIND_AUTO_CREATE starts the service if it is not running. The call returns before the
		// connection, which comes later through m_pConnection.
		pActivity.bindService(new Intent(pActivity.getApplicationContext(), InstallService.class), m_pConnection, Context.BIND_AUTO_CREATE);
	    m_bIsBound = true;
	    Cross_JavaLog.Debug(TAG, "service bind initiated");
	}

	private void doUnbindService(Activity pActivity) 
	{
		if (m_bIsBound) 
		{
	        if (m_pService != null) 
	        {
	            try 
	            {
	            	Cross_JavaLog.Debug(TAG, "sending unregister message");
	                // Unregistering first stops the service from sending events to this messenger
	                // after the unbind.
	                Message pMsg = Message.obtain(null, InstallService.MSG_UNREGISTER_CLIENT);
	                pMsg.replyTo = m_pMessenger;
	                m_pService.send(pMsg);
	            } 
	            catch (RemoteException e) {/*do nothing*/}
	        }
	        
	        try
	        {
	        	// If Android rejects the unbind with IllegalArgumentException, the connection
	        	// object is dropped, and m_bIsBound is cleared either way.
	        	pActivity.unbindService(m_pConnection);
	        }
	        catch(IllegalArgumentException e)
	        {
	        	m_pConnection = null;
	        }
	        
	        m_bIsBound = false;
	        Cross_JavaLog.Debug(TAG, "service unbound");
	    }
	}
	
	/**
	 * These UI methods pass straight through to the progress box; setRetryEnabled and
	 * setCancelEnabled map to its positive and negative buttons.
	 */
	public void setBackgroundImage(Activity pActivity, String strPathToAsset)
	{
		m_pProgressBox.setBackgroundImage(pActivity, strPathToAsset);
	}
	
	public void setText(Activity pActivity, String newText)
	{
		m_pProgressBox.setText(pActivity, newText);
	}
	
	public void setTextFromResources(Activity pActivity, String strResID, String strAppend)
	{
		m_pProgressBox.setTextFromResources(pActivity, strResID, strAppend);
	}
	
	public void setProgress(Activity pActivity, int newProgress)
	{
		m_pProgressBox.setProgress(pActivity, newProgress);
	}
	
	public void setIndeterminate(boolean bNewState)
	{
		m_pProgressBox.setIndeterminate(bNewState);
	}
	
	public void setRetryEnabled(boolean bNewState)
	{
		m_pProgressBox.setPositiveEnabled(bNewState);
	}
	
	public void setCancelEnabled(boolean bNewState)
	{
		m_pProgressBox.setNegativeEnabled(bNewState);
	}
	
	/**
	 * Turns the box into a completion screen. It stores the activity for the restart and exit
	 * actions, replaces both button actions and labels, and enables both buttons.
	 */
	public void setDoneLook(Activity pActivity, String strResIDPos, String strResIDNeg)
	{
		m_pActivity = pActivity;
		m_pProgressBox.setNewPosRunnable(m_rpPositiveDone);
		m_pProgressBox.setNewNegRunnable(m_rpNegativeDone);
		m_pProgressBox.setTextFromResources(pActivity, "INSTALLER_DONE", null);
		m_pProgressBox.setNewPosButtonTextFromRes(pActivity, strResIDPos);
		m_pProgressBox.setNewNegButtonTextFromRes(pActivity, strResIDNeg);
		m_pProgressBox.setPositiveEnabled(true);
		m_pProgressBox.setNegativeEnabled(true);
	}
}
