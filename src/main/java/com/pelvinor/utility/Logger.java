/*
 * Four logging entry points, all with empty bodies, so calls discard their tag and message.
 */
package com.pelvinor.utility;

public class Logger {
    public static void logDebug(String tag,String message){
    }

    public static void logInfo(String tag,String message){
    }

    public static void logWarn(String tag,String message){
    }

    public static void logError(String tag,String message){
    }
}
