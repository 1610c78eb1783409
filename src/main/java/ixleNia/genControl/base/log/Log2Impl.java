/*
 * Exposes the log converter's size and entry reads as a Log2 unit; getEntries passes key and count
 * unchanged to the converter's getEntries2.
 */
package ixleNia.genControl.base.log;

import ixleNia.genControl.log.LogConverter;
import ixleNia.genControl.unit.log.Log2;
import ixleNia.genControl.unit.log.LogEntry2;

public class Log2Impl implements Log2 {
    
    private final LogConverter mf_rLogConverter;
    
    public Log2Impl(LogConverter rLogConverter) {
        mf_rLogConverter=rLogConverter;
    }

    public long getSize() {
        return mf_rLogConverter.getSize();
    }
    
    public LogEntry2[] getEntries(long lKey, int iNrOfEntries) {
        return mf_rLogConverter.getEntries2(lKey, iNrOfEntries);
    }

}
