// Stand-in for the licensing library's expansion-file policy. No licensed response ever reaches
// it (the stand-in checker refuses every check), so it holds no expansion URL.
package com.google.android.vending.licensing;

import android.content.Context;

public class APKExpansionPolicy
{
    /**
     * Keeps nothing, unlike the library's policy, which loads saved state from preferences.
     */
    public APKExpansionPolicy(Context context, AESObfuscator obfuscator)
    {
    }

    /** The URL of expansion file index; null, since no licensed response gave one. */
    public String getExpansionURL(int index)
    {
        return null;
    }
}
