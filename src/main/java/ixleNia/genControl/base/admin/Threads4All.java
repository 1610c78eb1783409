/*
 * Implements Threads by handing out a new ThreadGroupInfo, with null as its first argument, built
 * on the top-level thread group fixed at construction.
 */
package ixleNia.genControl.base.admin;

import ixleNia.genControl.unit.admin.ThreadGroupInfo;
import ixleNia.genControl.unit.admin.Threads;

public class Threads4All implements Threads {
    
    private final ThreadGroup mf_rThreadGroup_TopLevel;
    
    public Threads4All(ThreadGroup rThreadGroup_TopLevel) {
        mf_rThreadGroup_TopLevel=rThreadGroup_TopLevel;
    }
    
    public ThreadGroupInfo get() {
        return new ThreadGroupInfo(null, mf_rThreadGroup_TopLevel);
    }
    
}
