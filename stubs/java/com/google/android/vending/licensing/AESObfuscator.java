// Stand-in for the licensing library's obfuscator: only the constructor the installer calls. The
// stand-in policy stores nothing, so there is nothing for it to obfuscate.
package com.google.android.vending.licensing;

public class AESObfuscator
{
    /**
     * Builds no ciphers, unlike the library's constructor, which derives an AES key from these
     * arguments.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId)
    {
    }
}
