/*
 * Wraps android.util.Log so a message is written only when its tag is switched on. Each public
 * level method looks up its tag in loggerTags, falls back to LOG_STATE (false) for tags not in the
 * map, and passes the level, that flag and any exception to log, which picks the matching Log
 * call. Only the Bluetooth and TESTE tags start enabled, so calls with other tags, such as Graph's
 * "chart" and "charts", print nothing. Toasts are controlled separately by DEBUGMODE.
 */
package com.allavan.rastherandroid.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;

public class Logger{

    /**
     * Level codes passed to log; their values only select a switch branch.
     */
    private static final int DEBUG = 0;
    private static final int ERROR = 1;
    private static final int INFO = 2;
    private static final int WARN = 3;
    private static final int VERBOSE = 4;
    /**
     * Controls showToast; since it is a false constant, toasts never show.
     */
    private static final Boolean DEBUGMODE = false;
    
    public static final String BLUETOOTH_CONNECTION= "Bluetooth";
    public static final String TEST = "TESTE";
    
    /**
     * Default state for tags absent from loggerTags.
     */
    private static final Boolean LOG_STATE = false;
    
    /**
     * Switches for each tag. The map is public and mutable, so a caller can enable a tag at
     * runtime with put(tag, true), and a tag mapped to false is silenced like an unlisted one.
     */
    public static final HashMap<String,Boolean> loggerTags = new HashMap<String,Boolean>(){{
    
    	
    	put(Logger.BLUETOOTH_CONNECTION,true);
    	put(Logger.TEST,true);
    }};
    
    // ================================//
    //                                 //
    //       LOG METHODS               //
    //                                 //
    // ================================//
    
    //Log - Debug
    public static void d(String TAG, String logMessage) {
        // A null from the map means an unlisted tag, which takes LOG_STATE; otherwise the mapped
        // Boolean is used. The same lookup repeats in every level method.
        log(DEBUG, TAG, logMessage, loggerTags.get(TAG) == null ? LOG_STATE : loggerTags.get(TAG), false, null);
    }

    //Log - Debug
    public static void d(String TAG, String logMessage, Exception e) {
        // The exception variants set hasExceptionMessage, so log passes the throwable to Log,
        // which adds its stack trace to the output.
        log(DEBUG, TAG, logMessage, loggerTags.get(TAG) == null ? LOG_STATE : loggerTags.get(TAG), true, e);
    }

    //Log - Error
    public static void e(String TAG, String logMessage) {
        log(ERROR, TAG, logMessage,  loggerTags.get(TAG) == null ? LOG_STATE : loggerTags.get(TAG), false, null);
    }

    //Log - Error
    public static void e(String TAG, String logMessage, Exception e) {
        log(ERROR, TAG, logMessage,  loggerTags.get(TAG) == null ? LOG_STATE : loggerTags.get(TAG), true, e);
    }

    //Log - Info
    public static void i(String TAG, String logMessage) {
        log(INFO, TAG, logMessage,  loggerTags.get(TAG) == null ? LOG_STATE : loggerTags.get(TAG), false, null);
    }

    //Log - Info
    public static void i(String TAG, String logMessage, Exception e) {
        log(INFO, TAG, logMessage,  loggerTags.get(TAG) == null ? LOG_STATE : loggerTags.get(TAG), true, e);
    }

    //Log - Warn
    public static void w(String TAG, String logMessage) {
        log(WARN, TAG, logMessage,  loggerTags.get(TAG) == null ? LOG_STATE : loggerTags.get(TAG), false, null);
    }

    //Log - Warn
    public static void w(String TAG, String logMessage, Exception e) {
        log(WARN, TAG, logMessage,  loggerTags.get(TAG) == null ? LOG_STATE : loggerTags.get(TAG), true, e);
    }

    //Log - Verbose
    public static void v(String TAG, String logMessage) {
        log(VERBOSE, TAG, logMessage,  loggerTags.get(TAG) == null ? LOG_STATE : loggerTags.get(TAG), false, null);
    }

    //Log - Verbose
    public static void v(String TAG, String logMessage, Exception e) {
        log(VERBOSE, TAG, logMessage,  loggerTags.get(TAG) == null ? LOG_STATE : loggerTags.get(TAG), true, e);
    }

    // ================================//
    //                                 //
    //     Logger - Private                //
    //                                 //
    // ================================//
    //Private log method
    @SuppressWarnings("incomplete-switch")
	private static void log(int logType, String tag, String logMessage, Boolean isTagActive, Boolean hasExceptionMessage, Exception e) {
        // The lookup replaces a null with LOG_STATE, so isTagActive is never null when unboxed
        // here. A logType outside the five codes matches no case and logs nothing.
        if (isTagActive) {
            switch (logType) {
                case DEBUG:
                if (hasExceptionMessage) {
                    Log.d(tag, logMessage, e);
                } else {
                    Log.d(tag, logMessage);                    
                }
                break;
                case ERROR:
                if (hasExceptionMessage) {
                    Log.e(tag, logMessage, e);
                } else {
                    Log.e(tag, logMessage);                    
                }
                break;
                case INFO:
                if (hasExceptionMessage) {
                    Log.i(tag, logMessage, e);
                } else {
                    Log.i(tag, logMessage);                    
                }
                break;
                case WARN:
                if (hasExceptionMessage) {
                    Log.w(tag, logMessage, e);
                } else {
                    Log.w(tag, logMessage);                    
                }
                break;
                case VERBOSE:
                if (hasExceptionMessage) {
                    Log.v(tag, logMessage, e);
                } else {
                    Log.v(tag, logMessage);                    
                }
                break;
            }
        }
    }

    /**
     * Reports the default for unlisted tags, not whether any particular tag is on.
     */
    public static Boolean getLogState(){
        return LOG_STATE;
    }
    
    // ================================//
    //                                 //
    //     Logger - Public                 //
    //                                 //
    // ================================//
    public static Boolean getDebugMode(){
        return DEBUGMODE;
    }
    
    public static void showToast(Context context, String msg){
        // A long toast appears only in debug mode.
        if(DEBUGMODE){
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }
    
}
