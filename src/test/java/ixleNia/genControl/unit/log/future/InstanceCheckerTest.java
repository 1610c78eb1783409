package ixleNia.genControl.unit.log.future;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ixleNia.genControl.unit.log.ChainReport;
import ixleNia.genControl.unit.log.ThrowableReport;

import java.io.Serializable;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.IdentityHashMap;

import org.junit.Test;

/**
 * The base loader stands for a roblet's class loader: records of classes it (or a child of it)
 * loaded are refused, as are records that are not plain public final trees of serializable data.
 */
public class InstanceCheckerTest
{
  // a child of the loader of the server's classes, as a roblet's loader is
  private static final ClassLoader mfs_rRobletLoader =
    new URLClassLoader (new URL [0], InstanceCheckerTest.class.getClassLoader ());

  public static class Record implements Serializable
  {
    public final String mf_str = "x";
  }

  public static class NotFinal implements Serializable
  {
    public String m_str = "x";
  }

  public static class NotPublic implements Serializable
  {
    final String mf_str = "x";
  }

  public static class WithArray implements Serializable
  {
    public final int [] mf_ai = new int [1];
  }

  public static class NotSerializable
  {
  }

  private static boolean check (ClassLoader rBase, Object rObject)
  {
    return InstanceChecker.check (0, rBase, Collections.newSetFromMap (new IdentityHashMap<Object, Boolean> ()), rObject, rObject.getClass (), true);
  }

  @Test
  public void theReportsPass ()
  {
    Exception rException = new Exception ("outer", new IllegalStateException ("inner"));
    assertTrue (check (mfs_rRobletLoader, new ThrowableReport (rException)));
    assertTrue (check (mfs_rRobletLoader, new ChainReport ("text ", new ThrowableReport (rException))));
    assertTrue (check (mfs_rRobletLoader, new Record ()));
  }

  @Test
  public void aClassOfTheRobletsLoaderIsRefusedButAStringPasses ()
  {
    ClassLoader rLoader = InstanceCheckerTest.class.getClassLoader ();
    assertFalse (check (rLoader, new Record ()));
    assertTrue (check (rLoader, "text"));
  }

  @Test
  public void fieldsMustBePublicFinalAndNoArraysAndTheObjectSerializable ()
  {
    assertFalse (check (mfs_rRobletLoader, new NotFinal ()));
    assertFalse (check (mfs_rRobletLoader, new NotPublic ()));
    assertFalse (check (mfs_rRobletLoader, new WithArray ()));
    assertFalse (check (mfs_rRobletLoader, new NotSerializable ()));
  }

  @Test
  public void theValuesOfTheFieldsAreCheckedToo ()
  {
    assertFalse (check (mfs_rRobletLoader, new ChainReport ("text", new NotFinal ())));
    // a second object of a class seen before is checked too
    assertFalse (check (mfs_rRobletLoader, new ChainReport ("text", new ChainReport ("more", new NotFinal ()))));
  }
}
