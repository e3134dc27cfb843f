// Stand-in for the licensing library's callback interface (not served by the registries here):
// only the members that Cross_JavaInstaller implements.
package com.google.android.vending.licensing;

/**
 * Lacks the library's ERROR_ code constants.
 */
public interface LicenseCheckerCallback
{
    public void allow(int reason);

    public void dontAllow(int reason);

    public void applicationError(int errorCode);
}
