/*
 * A bound service that copies one source, an http URL or a local zip file, to a destination path,
 * using a new thread for each start command. It reports progress, completion, cancel or error to
 * every Messenger that registered. Clients bind to get the Messenger, send MSG_REGISTER_CLIENT
 * with replyTo set, and then start the service with the "strUrl", "strZipPath" and "strLocalPath"
 * extras. MSG_CANCEL sets a flag that the copy loop polls. The client list is shared between the
 * handler and the copy threads, and every access to it locks on the list.
 */
package com.cyrano.installer;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads a URL, or copies a zip, to a local file off the main thread, and tells every
 * registered client what happens. Clients talk to it through the Messenger that onBind gives.
 */
public class InstallService extends Service
{
	// Messages from clients, by what
	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_STOP_SERVICE = 3;
	public static final int MSG_CANCEL = 4;

	// Events sent to clients as "arg0"; "arg1" to "arg3" carry the event's strings
	public static final int EVENT_PROGRESS = 1;  // bytes so far, total bytes
	public static final int EVENT_DONE = 2;      // local path
	public static final int EVENT_ERROR = 3;     // message
	public static final int EVENT_CANCELLED = 4;

	private final List<Messenger> m_ppClients = new ArrayList<Messenger>();
	/**
	 * volatile, so a cancel set by the main-thread handler is seen by the copy thread without
	 * locking. There is one flag for the whole service, and each start resets it.
	 */
	private volatile boolean m_bCancel = false;

	private final Messenger m_pMessenger = new Messenger(new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_REGISTER_CLIENT: synchronized (m_ppClients) { m_ppClients.add(msg.replyTo); } break;
				case MSG_UNREGISTER_CLIENT: synchronized (m_ppClients) { m_ppClients.remove(msg.replyTo); } break;
				case MSG_STOP_SERVICE: stopSelf(); break;
				case MSG_CANCEL: m_bCancel = true; break;
				default: super.handleMessage(msg);
			}
		}
	});

	@Override
	public IBinder onBind(Intent pIntent)
	{
		return m_pMessenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent pIntent, int iFlags, int iStartId)
	{
		final String strUrl = pIntent.getStringExtra("strUrl");
		final String strZipPath = pIntent.getStringExtra("strZipPath");
		final String strLocalPath = pIntent.getStringExtra("strLocalPath");
		// Resetting here clears a cancel left from an earlier run. A cancel that arrives after
		// this line but before the copy's next read still counts.
		m_bCancel = false;

		new Thread(new Runnable() {
			public void run() {
				install(strUrl, strZipPath, strLocalPath);
			}
		}).start();
		// START_NOT_STICKY means the system does not restart the service with a null intent if the
		// process dies.
		return START_NOT_STICKY;
	}

	private void install(String strUrl, String strZipPath, String strLocalPath)
	{
		File pDest = new File(strLocalPath);
		boolean bWriting = false;
		try
		{
			InputStream pIn;
			long iTotal;
			// A non-null strUrl wins over strZipPath when both are given.
			if (strUrl != null)
			{
				URLConnection pConnection = new URL(strUrl).openConnection();
				pIn = pConnection.getInputStream();
				// The length is -1 when the server sends none, and that -1 is then what progress
				// events carry as the total.
				iTotal = pConnection.getContentLengthLong();
			}
			else
			{
				File pZip = new File(strZipPath);
				pIn = new FileInputStream(pZip);
				iTotal = pZip.length();
			}

			if (pDest.getParentFile() != null)
				pDest.getParentFile().mkdirs();
			// A missing zip already failed in FileInputStream before this flag is set, so the
			// catch reports the error without deleting anything at strLocalPath.
			bWriting = true;

			boolean bCancelled = copy(pIn, new FileOutputStream(pDest), iTotal);
			if (bCancelled)
			{
				pDest.delete();
				notifyClients(EVENT_CANCELLED, null, null, null);
			}
			else
				notifyClients(EVENT_DONE, strLocalPath, null, null);
		}
		catch (IOException e)
		{
			// only a file this install began is removed
			if (bWriting)
				pDest.delete();
			notifyClients(EVENT_ERROR, e.getMessage(), null, null);
		}
	}

	/** Copies until the end or a cancel, reporting progress; true when cancelled. */
	private boolean copy(InputStream pIn, OutputStream pOut, long iTotal) throws IOException
	{
		try
		{
			byte[] rgBuffer = new byte[8192];
			long iSoFar = 0;
			int iRead;
			while ((iRead = pIn.read(rgBuffer)) != -1)
			{
				// The cancel is checked only after a read returns, so a read blocked on a slow
				// server is not interrupted. The bytes from that read are dropped.
				if (m_bCancel)
					return true;
				pOut.write(rgBuffer, 0, iRead);
				iSoFar += iRead;
				// Sends one progress event per buffer of up to 8192 bytes. For example, a
				// 5000-byte file read in one pass gives a single event with "5000" and "5000".
				notifyClients(EVENT_PROGRESS, String.valueOf(iSoFar), String.valueOf(iTotal), null);
			}
			// Checks the flag again, so a cancel that arrives after the last read still counts as
			// cancelled and the partial file is deleted.
			return m_bCancel;
		}
		finally
		{
			// Closing both streams here means the destination file is closed before install
			// deletes it on cancel or error.
			pIn.close();
			pOut.close();
		}
	}

	private void notifyClients(int iEvent, String strArg1, String strArg2, String strArg3)
	{
		synchronized (m_ppClients)
		{
			for (Messenger pClient : m_ppClients)
			{
				Message pMsg = Message.obtain();
				Bundle oData = new Bundle();
				oData.putInt("arg0", iEvent);
				oData.putString("arg1", strArg1);
				oData.putString("arg2", strArg2);
				oData.putString("arg3", strArg3);
				pMsg.setData(oData);
				try
				{
					pClient.send(pMsg);
				}
				catch (RemoteException e)
				{
					// the client has gone; it no longer hears from us
				}
			}
		}
	}
}
