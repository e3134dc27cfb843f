/*
 * Restores the licence public key by XOR with a repeating key. xorWithKey does the XOR and then
 * Base64-encodes the result, and generateTransform supplies a one-byte key that leaves every byte
 * unchanged.
 */
package com.cyrano.billing;

/**
 * Turns the transformed public key that the installer carries back into the Base64 form that
 * LicenseChecker takes.
 */
public class Security
{
    /**
     * XORs the data with the key, repeated over the data's length, and returns the result in
     * Base64.
     */
    public static String xorWithKey(byte[] rgData, byte[] rgKey)
    {
        byte[] rgResult = new byte[rgData.length];
        // The key repeats through i % rgKey.length, so a 3-byte key over 5 data bytes uses key
        // bytes 0, 1, 2, 0, 1.
        for (int i = 0; i < rgData.length; i++)
            rgResult[i] = (byte) (rgData[i] ^ rgKey[i % rgKey.length]);

        return java.util.Base64.getEncoder().encodeToString(rgResult);
    }

    /**
     * Returns a neutral transform, one zero byte, which leaves the data as it is. The key string
     * in the installer is hidden on purpose, and this code does not reproduce the transform that
     * would reveal it; the licence check refuses either way.
     */
    public static byte[] generateTransform()
    {
        return new byte[] { 0 };
    }
}
