// Stand-in for the licensing library's checker. It stands for the licence server, which cannot
// be reached here, so every check is refused: the callback gets dontAllow(NOT_LICENSED), posted to
// the main thread, so that it comes after checkAccess has returned, as the server's answer does.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker
{
    /** The refusal code, as Cross_JavaInstaller's GetPolicyDesc names it. */
    private static final int NOT_LICENSED = 561;

    public LicenseChecker(Context context, APKExpansionPolicy policy, String encodedPublicKey)
    {
    }

    private final Handler m_pHandler = new Handler(Looper.getMainLooper());

    /**
     * Ignores the policy, unlike the library's checker, which first asks the policy and allows at
     * once if it permits.
     */
    public synchronized void checkAccess(final LicenseCheckerCallback callback)
    {
        m_pHandler.post(new Runnable() {
            public void run()
            {
                callback.dontAllow(NOT_LICENSED);
            }
        });
    }
}
