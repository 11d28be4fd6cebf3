package com.pelvinor.utility;

/**
 * Every method is empty, so logging calls have no effect.
 */
public class Logger {
    public static void logDebug(String msg,String descrption){
    }

    public static void logInfo(String msg,String descrption){
    }

    public static void logWarn(String msg,String descrption){
    }

    public static void logError(String msg,String descrption){
    }
}
