/*
 * A checked exception that carries the decoder's message when Base64.decode meets input it cannot
 * decode.
 */
package com.cyrano.billing.util;

/**
 * Thrown by Base64.decode when its input is not valid Base64.
 */
public class Base64DecoderException extends Exception
{
    public Base64DecoderException(String strMessage)
    {
        super(strMessage);
    }
}
