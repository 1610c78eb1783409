/*
 * Wraps a module logger and tags messages with a group: log sends no group, base sends "base" and
 * client sends "client". The public flags only record whether each group is on; callers test them
 * before calling, because the methods themselves always forward.
 */
package ixleNia.genControl.base;

import java.io.Serializable;

public class Logger {
    
    public boolean base;
    public boolean client;
    private final ixleNia.genControl.modules.Logger mf_rLogger;
    
    public void log(Object rSender, Serializable rMessage) {
        log(null, rSender, rMessage);
    }
    
    public void base(Object rSender, Serializable rMessage) {
        log("base",rSender,rMessage);
    }
    
    public void client(Object rSender, Serializable rMessage) {
        log("client",rSender,rMessage);
    }
    
    public Logger(ixleNia.genControl.modules.Logger rLogger,boolean bBase,boolean bClient) {
        mf_rLogger=rLogger;
        base=bBase;
        client=bClient;
    }
    
    private void log(String sGroup,Object rSender, Serializable rMessage) {
        mf_rLogger.log(sGroup,rSender,rMessage);
    }
    
}
