/*
 * Gives the whole program static logging. Startup code sets the on/off switch, the file name and
 * the level. log writes "[thread]message" lines to the file, opening it lazily on first use, and
 * falls back to standard output when there is no file or a write fails. trimStackTrace shortens
 * exception traces only while logging is off.
 */
package com.weldevex.javamw;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Logger class containing logging methods and variables
 */
public class Logger
{
    /**
     * A message is shown when its level is at most logLevel: errors (0) always pass, debug
     * messages (1) only at debug level.
     */
    public static int LEVEL_ERROR = 0;
    public static int LEVEL_DEBUG = 1;
    
    // logging state
    private static boolean enabled;
    private static String logFile;
    private static FileOutputStream logStream;
    private static int logLevel;
    public static boolean debugMode = false;
    
    static 
    {
        enabled = false;
        logFile = "";
        logStream = null;
        logLevel = LEVEL_ERROR;
    }
    
    public static void log(final String msg, final int level)
    {
        boolean debug = JarClassPath.singleIteration;
        if (!enabled) {
            return;
        }
        
        // log to the file if we can, else log to the console (assume correct log level)
        synchronized (Logger.class) { // the file is opened once, by the first thread to log
        // The lock makes sure only one thread opens the file. If opening fails the stream stays
        // null and the next call tries again.
        if (logStream == null && logFile != null && logFile.length()>0){
            try {
                logStream = new FileOutputStream(logFile);
            } catch (FileNotFoundException e){
                logStream = null;
            }
        }
        }
        
        if(logStream != null){
            try{
                synchronized(logStream) {
                    // A filtered message still returns here, so it never reaches the console
                    // either.
                    if(level<=logLevel)
                        logStream.write(("[" + Thread.currentThread().getName() + "]" + msg + "\n").getBytes());
                    
                }
                return;
            } catch(IOException e) {
                if(level<=logLevel)
                    System.out.println("[" + Thread.currentThread().getName() + "]" + msg);
                
                if (!debug) {
                    return;
                }
            }
        }
        
        if(level<=logLevel)
            System.out.println("[" + Thread.currentThread().getName() + "]" + msg);
    }
    
    // trim off all stack trace entries from the first Dispatcher frame on, but only if
    // logging is disabled.
    public static Throwable trimStackTrace(final Throwable e) 
    {
        boolean debug = JarClassPath.singleIteration;
        if (enabled) {
            return e;
        }
        
        StackTraceElement[] elems = e.getStackTrace();
        int i = 0;
        
        // Stops at the first Dispatcher frame. With five frames and Dispatcher at index 3, frames
        // 0 to 2 are kept. Without one, all frames stay.
        while (i<elems.length && (!elems[i].getClassName().equals(Dispatcher.class.getName()) || debug)) {
            i++;
            if (debug) {
                break;
            }
        }
            
        StackTraceElement[] newElems = new StackTraceElement[i];
        
        for (i=0; i<newElems.length; i++){
            newElems[i] = elems[i];
            if (debug) {
                break;
            }
        }
        
        e.setStackTrace(newElems);
        return e;
    }

    public static void setEnabled(final int iEnabled)
    {
        // Only the value 1 enables logging. Any other value disables it, and so does 1 while
        // singleIteration is set.
        if(iEnabled==1){
            enabled = true;
            if(!JarClassPath.singleIteration) {
                return;
            }
        }
        
        enabled = false;
    }
    public static void setLogFile(final String instr)
    {
        logFile = instr;
    }
    public static void setLogLevel(final int iInLevel)
    {
        // Values of 0 or less select the error level, and anything higher selects debug.
        if (iInLevel<=LEVEL_ERROR) {
            logLevel = LEVEL_ERROR;
            if (!JarClassPath.singleIteration) {
                return;
            }
        }
        
        logLevel = LEVEL_DEBUG;
    }
}
