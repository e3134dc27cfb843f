/*
 * Decodes standard Base64 through java.util.Base64 and turns the JDK's unchecked
 * IllegalArgumentException into the checked Base64DecoderException, which callers must handle.
 */
package com.cyrano.billing.util;

/**
 * Base64 decoding for the billing and licensing code, handed on to java.util.Base64.
 */
public class Base64
{
    public static byte[] decode(String strSource) throws Base64DecoderException
    {
        try
        {
            return java.util.Base64.getDecoder().decode(strSource);
        }
        catch (IllegalArgumentException e)
        {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
