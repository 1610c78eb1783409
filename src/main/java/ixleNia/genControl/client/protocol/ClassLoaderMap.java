/*
 * Assigns small integer indexes to ClassLoader objects and maps them back, keeping two HashMaps in
 * step so either direction is one lookup. getKey registers an unseen loader under the next counter
 * value, and getClassLoader resolves an index to its loader. Both methods synchronize on the
 * instance, so the counter and both maps change together.
 */
package ixleNia.genControl.client.protocol;

import ixleNia.genControl.client.util.Logger;

import java.util.HashMap;

class ClassLoaderMap
{
        
///////////////////////////////////// member variables ///////////////////////

private final Logger mf_rLogger;

ClassLoaderMap (Logger rLogger)
    {
    mf_rLogger = rLogger;
    }

/**
 * Next index to hand out; it starts at 1 and only grows, and no shown code removes entries, so an
 * index is not handed out twice.
 */
private int m_iClassLoader = 1;

private final HashMap<ClassLoader,Integer> mf_rHashMap_ClassLoader_Integer =
   new HashMap<ClassLoader,Integer>();

private final HashMap<Integer,ClassLoader> mf_rHashMap_Integer_ClassLoader =
   new HashMap<Integer,ClassLoader>();

///////////////////////////////////// methods ////////////////////////////////


/**
 * Lookup the ClassLoader and return its index.
 * If required assign a new index.
 */
synchronized int getKey (ClassLoader rClassLoader)
    {
    if (mf_rLogger.load)
        mf_rLogger.load (this, "getKey ("+rClassLoader+")");

    final int iValue;

    // ClassLoader cached?
    Integer rInteger = mf_rHashMap_ClassLoader_Integer.get (rClassLoader);

    if (rInteger != null)
        {
        if (mf_rLogger.load)
            mf_rLogger.load (this, "known key ?"+rInteger);

        iValue = rInteger.intValue();
        }
    else
        {
        // assign new ClassLoader index
        rInteger = new Integer (m_iClassLoader);
        if (mf_rLogger.load)
            mf_rLogger.load (this, "new key ?"+rInteger);

        // Both maps are written together so each index resolves back to the loader it was issued
        // for; e.g. the first unseen loader gets 1, the second 2, and a repeated call with the
        // first returns 1 from the cache.
        mf_rHashMap_ClassLoader_Integer.put (rClassLoader, rInteger);
        mf_rHashMap_Integer_ClassLoader.put (rInteger, rClassLoader);

        // Post-increment returns the index just stored and advances the counter for the next new
        // loader.
        iValue = m_iClassLoader++;
        }

    return iValue;
    }

/**
 * map int to ClassLoader
 */
synchronized ClassLoader getClassLoader (int iClassLoader)
    {
    Integer rKey = new Integer (iClassLoader);

    ClassLoader rClassLoader = mf_rHashMap_Integer_ClassLoader.get (rKey);

    if (mf_rLogger.load)
        mf_rLogger.load (this, "getClassLoader (?"+rKey+") -> "+rClassLoader);

    // Null for any index that getKey never issued.
    return rClassLoader;
    }



}
