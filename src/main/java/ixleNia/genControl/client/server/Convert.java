/*
 * Turns strings, exceptions, Roblets and arbitrary objects into byte arrays and back: strings go
 * as UTF-8 and everything else through Java serialization. Each object pair takes a flag. When the
 * flag is true, the object is written straight into an ObjectOutputStream; otherwise it is first
 * wrapped in a MarshalledObject and that wrapper is serialized. Reading must use the same flag as
 * writing, since one side expects the object and the other the wrapper. On the plain path, a
 * non-null class loader makes ConvertInputStream look classes up there before the default lookup.
 */
package ixleNia.genControl.client.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.rmi.MarshalledObject;

import org.roblet.Roblet;

public class Convert
{
	/**
	 * The platform always supports UTF-8, so the encoding lookup itself does not raise the
	 * declared exception.
	 */
	public static byte[] str2bytes(String str) throws IOException
	{
		return str.getBytes("utf-8");
	}

	public static String bytes2str(byte[] byt) throws IOException, ClassNotFoundException
	{
		return new String(byt, "utf-8");
	}

	/**
	 * An exception that can't be written (a field that is no Serializable) goes as the error that
	 * stopped it, so that the other side still gets an answer.
	 */
	public static byte[] exception2bytes(Exception excp) throws IOException
	{
		try
		{
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(byteArrayOutputStream);
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
			objectOutputStream.writeObject(excp);
			// Closing flushes the ObjectOutputStream and the BufferedOutputStream under it;
			// without it the byte array could miss the buffered tail of the stream.
			objectOutputStream.close();
			return byteArrayOutputStream.toByteArray();
		}
		catch (IOException e)
		{
			return exception2bytes(e);
		}
	}

	public static Exception bytes2exception(byte[] byt) throws IOException, ClassNotFoundException
	{
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byt);
		BufferedInputStream bufferedInputStream = new BufferedInputStream(byteArrayInputStream);
		ObjectInputStream objectInputStream = new ObjectInputStream(bufferedInputStream);
		// The cast throws ClassCastException if the bytes hold an object that is not an Exception.
		return (Exception) objectInputStream.readObject();
	}

	public static byte[] roblet2bytes_marshalled(Roblet roblet, boolean noMarshalledCoding) throws IOException
	{
		if (noMarshalledCoding)
		{
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(byteArrayOutputStream);
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
			objectOutputStream.writeObject(roblet);
			objectOutputStream.close();
			return byteArrayOutputStream.toByteArray();
		}
		else
		{
			MarshalledObject marshalledObject;
			// MarshalledObject serializes the roblet at once into its own bytes, so a write
			// failure shows up here as an IOException; the outer stream then writes only the
			// wrapper.
			marshalledObject = new MarshalledObject(roblet);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(byteArrayOutputStream);
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
			objectOutputStream.writeObject(marshalledObject);
			objectOutputStream.close();
			return byteArrayOutputStream.toByteArray();
		}
	}

	public static Roblet bytes2roblet_marshalled(byte[] byt, boolean noMarshalledCoding, ClassLoader classLoader) throws IOException, ClassNotFoundException
	{
		if (noMarshalledCoding)
		{
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byt);
			BufferedInputStream bufferedInputStream = new BufferedInputStream(byteArrayInputStream);
			ObjectInputStream objectInputStream;
			// Null keeps the standard class lookup; any other loader is tried first for every
			// class in the stream.
			if (classLoader == null)
				objectInputStream = new ObjectInputStream(bufferedInputStream);
			else
				objectInputStream = new ConvertInputStream(bufferedInputStream, classLoader);
			return (Roblet) objectInputStream.readObject();
		}
		else
		{
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byt);
			BufferedInputStream bufferedInputStream = new BufferedInputStream(byteArrayInputStream);
			ObjectInputStream objectInputStream = new ObjectInputStream(bufferedInputStream);
			MarshalledObject marshalledObject = (MarshalledObject) objectInputStream.readObject();
			// get() deserializes the wrapped bytes and resolves classes through MarshalledObject's
			// own lookup, not through classLoader.
			return (Roblet) marshalledObject.get();
		}
	}

	public static byte[] object2bytes_marshalled(Object object, boolean noMarshalledCoding) throws IOException
	{
		if (noMarshalledCoding)
		{
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(byteArrayOutputStream);
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
			objectOutputStream.writeObject(object);
			objectOutputStream.close();
			return byteArrayOutputStream.toByteArray();
		}
		else
		{
			MarshalledObject marshalledObject;
			marshalledObject = new MarshalledObject(object);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(byteArrayOutputStream);
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
			objectOutputStream.writeObject(marshalledObject);
			objectOutputStream.close();
			return byteArrayOutputStream.toByteArray();
		}
	}

	public static Object bytes2object_marshalled(byte[] byt, boolean noMarshalledCoding, ClassLoader classLoader) throws IOException, ClassNotFoundException
	{
		if (noMarshalledCoding)
		{
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byt);
			BufferedInputStream bufferedInputStream = new BufferedInputStream(byteArrayInputStream);
			ObjectInputStream objectInputStream;
			if (classLoader == null)
				objectInputStream = new ObjectInputStream(bufferedInputStream);
			else
				objectInputStream = new ConvertInputStream(bufferedInputStream, classLoader);
			return objectInputStream.readObject();
		}
		else
		{
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byt);
			BufferedInputStream bufferedInputStream = new BufferedInputStream(byteArrayInputStream);
			ObjectInputStream objectInputStream = new ObjectInputStream(bufferedInputStream);
			MarshalledObject marshalledObject = (MarshalledObject) objectInputStream.readObject();
			return marshalledObject.get();
		}
	}

	/**
	 * As exception2bytes, an exception that can't be written goes as the error that stopped it.
	 */
	public static byte[] exception2bytes_marshalled(Exception excp, boolean noMarshalledCoding) throws IOException
	{
		if (noMarshalledCoding)
		{
			// The plain path reuses exception2bytes, so its bytes have exactly the layout that
			// bytes2exception and the plain branch below read.
			return exception2bytes(excp);
		}
		else
		{
			MarshalledObject marshalledObject;
			try
			{
				marshalledObject = new MarshalledObject(excp);
			}
			catch (IOException e)
			{
				marshalledObject = new MarshalledObject(e);
			}
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(byteArrayOutputStream);
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
			objectOutputStream.writeObject(marshalledObject);
			objectOutputStream.close();
			return byteArrayOutputStream.toByteArray();
		}
	}

	public static Exception bytes2exception_marshalled(byte[] byt, boolean noMarshalledCoding, ClassLoader classLoader) throws IOException, ClassNotFoundException
	{
		if (noMarshalledCoding)
		{
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byt);
			BufferedInputStream bufferedInputStream = new BufferedInputStream(byteArrayInputStream);
			ObjectInputStream objectInputStream;
			if (classLoader == null)
				objectInputStream = new ObjectInputStream(bufferedInputStream);
			else
				objectInputStream = new ConvertInputStream(bufferedInputStream, classLoader);
			return (Exception) objectInputStream.readObject();
		}
		else
		{
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byt);
			BufferedInputStream bufferedInputStream = new BufferedInputStream(byteArrayInputStream);
			ObjectInputStream objectInputStream = new ObjectInputStream(bufferedInputStream);
			MarshalledObject marshalledObject = (MarshalledObject) objectInputStream.readObject();
			return (Exception) marshalledObject.get();
		}
	}

	/**
	 * An ObjectInputStream that resolves each class through a given loader first and falls back to
	 * the default resolution when that loader does not know the class.
	 */
	public static class ConvertInputStream extends ObjectInputStream
	{
		public ConvertInputStream(InputStream inputStream, ClassLoader classLoader) throws IOException
		{
			super(inputStream);
			this.mf_rClassLoader = classLoader;
		}

		protected Class<?> resolveClass(ObjectStreamClass objectStreamClass) throws IOException, ClassNotFoundException
		{
			Class resolvedClass;
			// Class.forName with initialize false loads the class without running its static
			// initializers, which run later on first use.
			try
			{
				/* Try the given class loader first. */
				resolvedClass = Class.forName(objectStreamClass.getName(), false, this.mf_rClassLoader);
			}
			catch (ClassNotFoundException classNotFoundException)
			{
				// The fallback to ObjectInputStream's default lookup lets classes the given loader
				// cannot find still resolve.
				resolvedClass = super.resolveClass(objectStreamClass);
			}
			return resolvedClass;
		}

		/**
		 * Set once in the constructor and used for every class read from the stream.
		 */
		private final ClassLoader mf_rClassLoader;
	}
}
