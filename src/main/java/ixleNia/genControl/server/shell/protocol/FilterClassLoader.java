/*
 * A class loader that defines its own copy of the client Convert class from the parent's class
 * bytes, refuses the client-side classes and resources named by two lists of names, and leaves
 * everything else to the parent. loadClass checks classes already defined here, then filterClass,
 * then the parent; getResource applies the matching resource list. Convert is loaded in the
 * constructor and kept for reflective use.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FilterClassLoader extends ClassLoader {

private static final String mfs_ConvertClassName=ixleNia.genControl.client.server.Convert.class.getName();
private final Logger mf_rLogger;
final Class mf_rClass_Convert;

/**
 * Dotted class names: three package prefixes plus three exact classes count as remote.
 */
private static boolean isRemoteClass(String sName) {
	return
		sName.startsWith("ixleNia.genControl.client.gM.far.")
		||
		sName.startsWith("ixleNia.genControl.client.util.jini.far.")
		||
		sName.startsWith("ixleNia.genControl.tool.")
		||
		sName.equals("ixleNia.genControl.client.gM.near.Origin")
		||
		sName.equals("ixleNia.genControl.client.util.jini.near.Origin")
		||
		sName.equals("ixleNia.genControl.client.ProbeRoblet");
	}
/**
 * Slash-separated resource paths, matching the three prefixes and the two Origin class files.
 */
private static boolean isRemoteRessource(String sName) {
	return
		sName.startsWith("ixleNia/genControl/client/gM/far/")
		||
		sName.startsWith("ixleNia/genControl/client/util/jini/far/")
		||
		sName.startsWith("ixleNia/genControl/tool/")
		||
		sName.equals("ixleNia/genControl/client/gM/near/Origin.class")
		||
		sName.equals("ixleNia/genControl/client/util/jini/near/Origin.class");
	}

public FilterClassLoader(
		Logger logger
		) throws ClassNotFoundException {
	// With the no-argument super constructor the parent is the system class loader, which
	// getParent returns in the methods below.
	super();
	mf_rLogger=logger;
	/* load Convert so the server can unmarshall stuff */
	mf_rClass_Convert=loadClass(mfs_ConvertClassName);
	}

/**
 * Handles Convert loading.
 * Filter out client side classes.
 * Delegates everything else to the parent.
 */
synchronized protected Class loadClass(final String sClassName, final boolean bResolve) throws ClassNotFoundException {
	
	if (mf_rLogger.load) mf_rLogger.load(this,"§loadClass ("+sClassName+","+bResolve+")§"+" - try");

	try {

		// findLoadedClass comes first so that Convert is defined only once; a second defineClass
		// for the same name would throw LinkageError.
		Class clazz=null;

		/* already loaded by us */
		clazz=findLoadedClass(sClassName);

		/* must be loaded by us */
		if (clazz==null) {
			/* load here */
			clazz=filterClass(sClassName);
			/* load there */
			if (clazz==null)
				clazz=getParent().loadClass(sClassName);
			}

		/* link the class */
		if (bResolve) resolveClass(clazz);

		if (clazz!=null && mf_rLogger.load)
			mf_rLogger.load(this,"§loadClass ("+sClassName+","+bResolve+")§"+" - found in: "+clazz.getClassLoader());

		return clazz;

		}
	catch (ClassNotFoundException cnfe) {
		// A ClassNotFoundException from filterClass, for a hidden class, ends the search without
		// asking the parent.
		if (mf_rLogger.load) mf_rLogger.load(this,"§loadClass ("+sClassName+","+bResolve+")§"+" - not found here");
		throw cnfe;
		}
	finally {
		if (mf_rLogger.load) mf_rLogger.load(this,"§loadClass ("+sClassName+","+bResolve+")§"+" - finally");
		}

	}

/**
 * class = defined here
 * null = to be loaded by the parent
 * exception = class to be hidden here
 */
private Class filterClass(final String sClassName) throws ClassNotFoundException {

	/* allowed to be loaded here */
	if (sClassName.equals(mfs_ConvertClassName)) {
		if (mf_rLogger.load) mf_rLogger.load(this,"§filterClass ("+sClassName+")§"+" - to be loaded here");
		return getClass(sClassName);
		}

	/* need to be excepted */
	if (isRemoteClass(sClassName)) {
		// Throwing instead of returning null keeps the parent from supplying the class, e.g. any
		// name under ixleNia.genControl.tool. is reported as not found.
		if (mf_rLogger.load) mf_rLogger.load(this,"§filterClass ("+sClassName+")§"+" - needs to be ignored here");
		throw new ClassNotFoundException(sClassName);
		}

	/* load there */
	return null;

	}

private Class getClass(final String sClassName) throws ClassNotFoundException {

	if (mf_rLogger.load) mf_rLogger.load(this,"§getClass ("+sClassName+")§"+" - try");

	try {

		// The resource name is derived from the class name, e.g. a.b.C becomes a/b/C.class, and is
		// read through the parent.
		byte[] abClass=this.getClassBytes(sClassName.replace('.','/').concat(".class"));
	
		if (mf_rLogger.load) mf_rLogger.load(this,"§defineClass ("+sClassName+")§"+" - try");
		try {
			return defineClass(sClassName, abClass, 0, abClass.length);
			}
		finally {
			if (mf_rLogger.load) mf_rLogger.load(this,"§defineClass ("+sClassName+")§"+" - finally");
			}

		}
	catch (Exception e) {
		// Any failure here, including bytes that are not a valid class file, becomes
		// ClassNotFoundException with the original as cause.
		if (mf_rLogger.load) mf_rLogger.load(this,"§getClass ("+sClassName+")§"+" - catch - "+e);
		throw new ClassNotFoundException(sClassName,e);
		}
	finally {
		if (mf_rLogger.load) mf_rLogger.load(this,"§getClass ("+sClassName+")§"+" - finally");
		}

	}

private byte[] getClassBytes(final String sResourceName) throws IOException {

	if (mf_rLogger.load) mf_rLogger.load(this,"§getClassBytes ("+sResourceName+")$"+" - try");

	try {

		// getResourceAsStream returns null for an absent resource; the exception that follows is
		// turned into ClassNotFoundException by getClass.
		InputStream isResource=getParent().getResourceAsStream(sResourceName);
		try {
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			// Copies the stream in 1024-byte chunks until read returns -1; the finally block
			// closes the stream even if a read fails.
			byte[] buffer=new byte[1024];
			int read=0;
			while ((read=isResource.read(buffer))!=-1)
				baos.write(buffer,0,read);
			return baos.toByteArray();
			}
		finally {
			isResource.close();
			}

		}
	finally {
		if (mf_rLogger.load) mf_rLogger.load(this,"§getClassBytes ("+sResourceName+")§"+" - finally");
		}

	} // getClassBytes

public URL getResource(final String strResource) {

	if (mf_rLogger.load) mf_rLogger.load(this,"§getResource ("+strResource+")§"+" - try");

	try {

		// Filtered resources look absent, so callers get null just as for a missing file.
		if (this.filterResource(strResource)) return null;

		return getParent().getResource(strResource);

		}
	finally {
		if (mf_rLogger.load) mf_rLogger.load(this,"§getResource ("+strResource+")§"+" - finally");
		}

	} // getResource

private boolean filterResource(final String sRessourceName) {
	
	if (isRemoteRessource(sRessourceName)) {
		if (mf_rLogger.load) mf_rLogger.load(this,"§filterResource ("+sRessourceName+")§"+" - needs to be ignored here");
		return true;
		}

	return false;
	
	} // filterResource

}
