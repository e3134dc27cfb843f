/*
 * Static logging calls take a tag and a message. DebugObject builds its message from the object's
 * toString, so a null object throws, and hands it to Debug.
 */
package com.cyrano.crossos_android;

public class Cross_JavaLog
{
    static public void Debug(String ltag, String lstring)
    {
    }

    static public void Warn(String ltag, String lstring)
    {
    }

    static public void Error(String ltag, String lstring)
    {
    }

    static public void Info(String ltag, String lstring)
    {
    }

    //Debug functions....
    static public void DebugObject(String ltag, Object pObject)
    {
        Cross_JavaLog.Debug(ltag, "Cross_JavaDebug on: " + pObject.toString());
    }
}
