/*
 * Converts between objects and byte arrays for the protocol. The static methods call the client
 * Convert class as linked with this class; the instance methods reach the copy of it defined by
 * FilterClassLoader, whose three methods are looked up once in the constructor and invoked
 * reflectively with a target class loader and an asTCR flag. Exceptions from a reflective call are
 * unwrapped: IOException and ClassNotFoundException are rethrown as they are, and anything else is
 * wrapped in one of the two private types below.
 */
package ixleNia.genControl.server.shell.protocol;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.roblet.Roblet;

/**
 * Delegates to ixleNia.genControl.client.server.Convert.
 * The unmarshalling methods call, via reflection, the copy of that class
 *  loaded by FilterClassLoader.
 */
public class Convert {
	
private final Method mf_rMethod__bytes2roblet_marshalled;
private final Method mf_rMethod__bytes2object_marshalled;
private final Method mf_rMethod__bytes2exception_marshalled;

/**
 * Throws NoSuchMethodException if the loaded class lacks any of the three methods taking (byte[],
 * boolean, ClassLoader), so an instance exists only when all three lookups succeed.
 */
public Convert(final FilterClassLoader filterClassLoader) throws NoSuchMethodException {
	Class Convert=filterClassLoader.mf_rClass_Convert;
	mf_rMethod__bytes2roblet_marshalled=Convert.getMethod("bytes2roblet_marshalled",new Class[]{byte[].class,boolean.class,ClassLoader.class});
	mf_rMethod__bytes2object_marshalled=Convert.getMethod("bytes2object_marshalled",new Class[]{byte[].class,boolean.class,ClassLoader.class});
	mf_rMethod__bytes2exception_marshalled=Convert.getMethod("bytes2exception_marshalled",new Class[]{byte[].class,boolean.class,ClassLoader.class});
	}

/**
 * Wraps any Exception, such as a RuntimeException, that a reflectively called method throws
 * besides IOException and ClassNotFoundException.
 */
private static class UnexpectedExceptionException extends Exception {
	UnexpectedExceptionException(Exception cause) {super(cause);}
	}
/**
 * Wraps a Throwable that is not an Exception, such as an Error, thrown by a reflectively called
 * method.
 */
private static class UnexpectedThrowableError extends Error {
	UnexpectedThrowableError(Throwable cause) {super(cause);}
	}

/* unmarshalled */
public static byte[] str2bytes(
		String str
		) throws IOException {
	return ixleNia.genControl.client.server.Convert
		.str2bytes(str);
	}
public static String bytes2str(
		byte[] bytes
		) throws IOException,ClassNotFoundException {
	return ixleNia.genControl.client.server.Convert
		.bytes2str(bytes);
	}
public static byte[] exception2bytes(
		Exception e
		) throws IOException {
	return ixleNia.genControl.client.server.Convert
		.exception2bytes(e);
	}
public static Exception bytes2exception(
		byte[] bytes
		) throws IOException,ClassNotFoundException {
	return ixleNia.genControl.client.server.Convert
		.bytes2exception(bytes);
	}
/* unmarshalled */

/* marshalled */
public Roblet bytes2roblet_marshalled(
		byte[] bytes,
		boolean asTCR,
		ClassLoader classLoader
		) throws IOException,ClassNotFoundException,IllegalAccessException,UnexpectedExceptionException,UnexpectedThrowableError {
	try {
		// The receiver is null because the target method is static; the flag is boxed because
		// invoke takes Object arguments.
		return (Roblet)mf_rMethod__bytes2roblet_marshalled.invoke(
				null, // static
				new Object[]{
					bytes,
					new Boolean(asTCR),
					classLoader});
		}
	catch (InvocationTargetException ite) {
		// The cause is what the called method threw: e.g. an IOException from a broken stream is
		// rethrown unchanged, an IllegalStateException becomes UnexpectedExceptionException, and
		// an OutOfMemoryError becomes UnexpectedThrowableError.
		Throwable cause=ite.getCause();
		if (cause instanceof IOException)
			throw (IOException)cause;
		if (cause instanceof ClassNotFoundException)
			throw (ClassNotFoundException)cause;
		if (cause instanceof Exception) // maybe RuntimeException
			// wrap any unexpected Exception to report we didn't call that method with that throws 
			throw new UnexpectedExceptionException((Exception)cause);
		throw new UnexpectedThrowableError(cause); // wrap any following Throwable to report programming error
		}
	}
/**
 * Marshalling needs no target loader, so it calls the statically linked class directly.
 */
public static byte[] object2bytes_marshalled(
		Object o,
		boolean asTCR
		) throws IOException {
	return ixleNia.genControl.client.server.Convert
		.object2bytes_marshalled(o,asTCR);
	}
public Object bytes2object_marshalled(
		byte[] bytes,
		boolean asTCR,
		ClassLoader classLoader
		) throws IOException,ClassNotFoundException,IllegalAccessException,UnexpectedExceptionException,UnexpectedThrowableError {
	try {
		// Same reflective call and unwrapping as bytes2roblet_marshalled, returning the object
		// without a cast.
		return mf_rMethod__bytes2object_marshalled.invoke(
				null, // static
				new Object[]{
					bytes,
					new Boolean(asTCR),
					classLoader});
		}
	catch (InvocationTargetException ite) {
		Throwable cause=ite.getCause();
		if (cause instanceof IOException)
			throw (IOException)cause;
		if (cause instanceof ClassNotFoundException)
			throw (ClassNotFoundException)cause;
		if (cause instanceof Exception) // maybe RuntimeException
			// wrap any unexpected Exception to report we didn't call that method with that throws 
			throw new UnexpectedExceptionException((Exception)cause);
		throw new UnexpectedThrowableError(cause); // wrap any following Throwable to report programming error
		}
	}
public static byte[] exception2bytes_marshalled(
		Exception e,
		boolean asTCR
		) throws IOException {
	return ixleNia.genControl.client.server.Convert
		.exception2bytes_marshalled(e,asTCR);
	}
public Exception bytes2exception_marshalled(
		byte[] bytes,
		boolean asTCR,
		ClassLoader classLoader
		) throws IOException,ClassNotFoundException,IllegalAccessException,UnexpectedExceptionException,UnexpectedThrowableError {
	try {
		// Same pattern again, with the result cast to Exception.
		return (Exception)mf_rMethod__bytes2exception_marshalled.invoke(
				null, // static
				new Object[]{
					bytes,
					new Boolean(asTCR),
					classLoader});
		}
	catch (InvocationTargetException ite) {
		Throwable cause=ite.getCause();
		if (cause instanceof IOException)
			throw (IOException)cause;
		if (cause instanceof ClassNotFoundException)
			throw (ClassNotFoundException)cause;
		if (cause instanceof Exception) // maybe RuntimeException
			// wrap any unexpected Exception to report we didn't call that method with that throws 
			throw new UnexpectedExceptionException((Exception)cause);
		throw new UnexpectedThrowableError(cause); // wrap any following Throwable to report programming error
		}
	}
/* marshalled */

}
