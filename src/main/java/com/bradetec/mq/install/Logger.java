/*
 * A static, line-oriented logger shared by the whole program. createWriter must run before
 * logMessage. Each message gets the platform line separator and is flushed at once, and write
 * errors are dropped silently.
 */
package com.bradetec.mq.install;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class Logger {
    private static Writer writer;
    private static String lineSeparator = 
        System.getProperty("line.separator");
    
    public Logger() {
        super();
    }
    
    /**
     * Write the message to log
     * @param msg the log message to write
     */
    public static void logMessage(String msg)
    {
        try{
            String line = msg + lineSeparator;
            // Before createWriter has run, writer is null, so this throws a NullPointerException,
            // which the IOException catch does not handle.
            writer.write(line);
            writer.flush();
        }catch(IOException e){
            // do nothing
        }
    }
    
    public static void createWriter(OutputStream os) {
        OutputStreamWriter osw = new OutputStreamWriter(os);
        writer = new BufferedWriter(osw);
    }
}
