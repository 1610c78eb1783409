/*
 * Logging sink for the Jini classes; callers test the log flag before building a message.
 */
package ixleNia.genControl.base.jini;

import java.io.Serializable;

public abstract class Log {
    
    public final boolean log; 
    
    public Log(boolean bLog){
        log=bLog;
    }
    
    public abstract void log(Object rCaller,Serializable rMessage);

}
