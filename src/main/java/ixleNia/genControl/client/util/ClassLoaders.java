/*
 * Prints to standard output the class of the current thread, then three class loader chains,
 * starting at the system loader, the thread's context loader and the loader of the thread's class,
 * each walked up through getParent until null.
 */
package ixleNia.genControl.client.util;

public class ClassLoaders
{
	public static void print()
	{
		Thread thread = Thread.currentThread();
		System.out.println(thread.getClass());
		System.out.println("SystemCL:");
		for (ClassLoader classLoader = ClassLoader.getSystemClassLoader(); classLoader != null; classLoader = classLoader.getParent())
			System.out.println("\t" + classLoader);
		System.out.println("ContextCL:");
		for (ClassLoader classLoader = thread.getContextClassLoader(); classLoader != null; classLoader = classLoader.getParent())
			System.out.println("\t" + classLoader);
		System.out.println("CurrentCL:");
		for (ClassLoader classLoader = thread.getClass().getClassLoader(); classLoader != null; classLoader = classLoader.getParent())
			System.out.println("\t" + classLoader);
	}
}
