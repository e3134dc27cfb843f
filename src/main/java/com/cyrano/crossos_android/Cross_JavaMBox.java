/*
 * Shows a two-button alert whose title, message and button labels are string resources named by
 * the caller, and reports the pressed button to native code. The constructor resolves the names on
 * the calling thread, then builds and shows the dialog on the UI thread. If any resource is
 * missing, no dialog appears and native code gets no callback.
 */
package com.cyrano.crossos_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.Gravity;
import android.widget.TextView;

public class Cross_JavaMBox
{
    static final String TAG = "Cross_JavaMBox";

    /**
     * Button codes sent to native code: 1 for the negative button, 2 for the positive one.
     */
    static final int NEG = 1;
    static final int POS = 2;

    Cross_JavaMBox(final Activity pActivity, String jstrTitleFileName, String jstrPromptFileName, String jstrPosButtonFileName, String jstrNegButtonFileName)
    {
        //Look up the string resources by name
        Resources oRes = pActivity.getResources();
        // getIdentifier yields 0 for an unknown name, and getString(0) throws NotFoundException,
        // which is caught below.
        int iTitle = oRes.getIdentifier(jstrTitleFileName, "string", pActivity.getPackageName());
        int iMessage = oRes.getIdentifier(jstrPromptFileName, "string", pActivity.getPackageName());
        int iPos = oRes.getIdentifier(jstrPosButtonFileName, "string", pActivity.getPackageName());
        int iNeg = oRes.getIdentifier(jstrNegButtonFileName, "string", pActivity.getPackageName());

        String strTitle, strMessage, strPos, strNeg;
        try
        {
            strTitle = oRes.getString(iTitle);
            strMessage = oRes.getString(iMessage);
            strPos = oRes.getString(iPos);
            strNeg = oRes.getString(iNeg);
        } catch (Resources.NotFoundException e)
        {
            // Returning here shows nothing and calls nothing native.
            return;
        }

        // Final copies let the anonymous Runnable capture the activity and the strings.
        final Activity activity = pActivity;
        final String strTitletext = strTitle;
        final String strMessageText = strMessage;
        final String strPosButtonText = strPos;
        final String strNegButtonText = strNeg;

        pActivity.runOnUiThread(
            new Runnable()
            {
                @Override
                public void run()
                {
                    // Cancelable is turned off below, so back and taps outside do not dismiss the
                    // dialog; only the two buttons close it, each sending its code.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    // custom title
                    TextView tv = new TextView(activity);
                    tv.setText(strTitletext);
                    tv.setGravity(Gravity.CENTER_HORIZONTAL);
                    // The one-argument setTextSize takes scaled pixels.
                    tv.setTextSize(24);
                    // Chain together various setter methods to set the dialog characteristics
                    builder.setCustomTitle(tv)
                            .setMessage(strMessageText)
                            .setCancelable(false)
                            .setNegativeButton(strNegButtonText, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    Cross_MBox_Button_Native( NEG);
                                    // User cancelled the dialog              
                                }
                            })
                            .setPositiveButton(strPosButtonText, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // User clicked OK button
                                    Cross_MBox_Button_Native( POS);
                                }
                            });
                    // Get the AlertDialog from create()
                    AlertDialog alert = builder.create();

                    alert.show();
                }
             }
        );
    }

    //Calls back to the C++ code
    private native void Cross_MBox_Button_Native( int jiButton);
}
