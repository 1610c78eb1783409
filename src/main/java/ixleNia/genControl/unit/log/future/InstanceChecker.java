/*
 * Decides by reflection whether an object graph meets a set of structural rules, recursing through
 * the object's class, its superclass and interfaces, and the values of its reference fields.
 * Object, Serializable, String and Date end a branch as accepted. Every other class is rejected
 * when its class loader is rBaseClassLoader or has it as an ancestor. Each instance field it
 * declares must be public, final and not an array. The caller-supplied rVisited set is shared
 * across the whole walk.
 */
package ixleNia.genControl.unit.log.future;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.Set;

public class InstanceChecker
{
	private static final boolean out = false;

	/**
	 * rObject must be non-null whenever rClass is not one of the four accepted types; field values
	 * are only recursed into when non-null.
	 */
	public static boolean check(int nDepth, ClassLoader rBaseClassLoader, Set<Object> rVisited, Object rObject, Class<?> rClass, boolean bMustBeSerializable)
	{
		if(rClass == Object.class)
		{
			return true;
		}

		if(rClass == Serializable.class)
		{
			return true;
		}

		if(rClass == String.class)
		{
			return true;
		}

		if(rClass == Date.class)
		{
			return true;
		}

		if(!Modifier.isInterface(rClass.getModifiers()))
		{
		}

		// An object already in rVisited passes at once, which stops cycles; every other object is
		// inspected, whatever classes were seen before. Supertypes and interfaces come with the
		// object already entered.
		if(rClass == rObject.getClass() && !rVisited.add(rObject))
		{
			return true;
		}
		else
		{
			// Only field values are checked with true; supertype calls reuse the object already
			// checked, so they pass false.
			if(bMustBeSerializable && !(rObject instanceof Serializable))
			{
				return false;
			}

			ClassLoader rClassLoader = rClass.getClassLoader();

			// classes loaded by the base class loader or one of its descendants are not allowed
			while(rClassLoader != null)
			{
				if(rClassLoader == rBaseClassLoader)
				{
					return false;
				}

				rClassLoader = rClassLoader.getParent();
			}

			Class rSuperClass = rClass.getSuperclass();

			if(rSuperClass != null)
			{
				if(!check(nDepth + 1, rBaseClassLoader, rVisited, rObject, rSuperClass, false))
				{
					return false;
				}
			}

			Class[] aInterfaces = rClass.getInterfaces();

			for(int i = 0; i < aInterfaces.length; i++)
			{
				if(!check(nDepth + 1, rBaseClassLoader, rVisited, rObject, aInterfaces[i], false))
				{
					return false;
				}
			}

			Field[] aFields = rClass.getDeclaredFields();

			for(int i = 0; i < aFields.length; i++)
			{
				Field rField = aFields[i];

				int nModifier = rField.getModifiers();

				// Static fields are not per-instance state and transient ones are left out of
				// serialization, so neither is checked.
				if(Modifier.isStatic(nModifier) || Modifier.isTransient(nModifier))
				{
					continue;
				}

				if(!Modifier.isFinal(nModifier))
				{
					return false;
				}

				if(!Modifier.isPublic(nModifier))
				{
					return false;
				}

				// Primitive fields pass once public and final.
				if(!rField.getType().isPrimitive())
				{
					if(rField.getType().isArray())
					{
						return false;
					}

					Object rFieldObject = null;

					try
					{
						rFieldObject = rField.get(rObject);
					}
					catch(IllegalAccessException rCause)
					{
						return false;
					}

					if(rFieldObject != null)
					{
						// Recursion uses the runtime class, so a field declared as Object holding
						// a String passes at the String test.
						if(!check(nDepth + 1, rBaseClassLoader, rVisited, rFieldObject, rFieldObject.getClass(), true))
						{
							return false;
						}
					}
				}
			}
		}

		return true;
	}

	/**
	 * Prints rObject after nDepth tabs, so depth 2 gives two tabs.
	 */
	private static void out(int nDepth, Object rObject)
	{
		for(int i = 0; i < nDepth; i++)
		{
			System.out.print('\t');
		}

		System.out.println(rObject);
	}
}
