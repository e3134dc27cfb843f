/*
 * Declares callback interfaces for pausing and resuming, and for receiving an activity result's
 * request code, result code and intent.
 */
package com.cyrano.crossos_android;

import android.content.Intent;

public class Cross_JavaListeners
{
	//
	// Functionality Interfaces
	//
	public interface Pauseable
	{
		public void Process_Pause();
		public void Process_Resume();
	}

	public interface ActivityResult
	{
		public void Process_ActivityResult(int iRequestCode, int iResultCode, Intent jpIntent);
	}
}
