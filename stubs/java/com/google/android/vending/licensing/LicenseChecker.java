// Stand-in for the licensing library's checker. It stands for the licence server, which cannot
// be reached here, so every check is refused: the callback gets dontAllow(NOT_LICENSED).
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker
{
    /** The refusal code, as Cross_JavaInstaller's GetPolicyDesc names it. */
    private static final int NOT_LICENSED = 561;

    public LicenseChecker(Context context, APKExpansionPolicy policy, String encodedPublicKey)
    {
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback)
    {
        callback.dontAllow(NOT_LICENSED);
    }
}
