/*
 * Loads classes and resources that the parent loader cannot supply by fetching their bytes through
 * a Transport, tagged with this loader's id. loadClass keeps the standard parent-first delegation,
 * so findClass only runs after the parent has failed: it turns the class name into a resource
 * path, fetches the bytes and defines the class in the given protection domain.
 * getResourceAsStream also asks the parent first and falls back to the same fetch, and it keeps
 * those bytes in the shared cache. The cache is only touched inside the synchronized
 * getResourceBytes. Most of the other overrides just log around the inherited call when
 * logger.load is set.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.HashMap;

class TransportClassLoader extends ClassLoader {
  
  // ..........................................................................
  
  private final Logger  logger;
  private final Transport transport;
  private final int       classLoaderId;
  private final ProtectionDomain  protectionDomain;
  
  // ..........................................................................

  TransportClassLoader(ClassLoader  classLoader,
                       Logger         logger,
                       ProtectionDomain protectionDomain,
                       Transport        transport,
                       int              classLoaderId) {
          
    super(classLoader);
    
    this.logger = logger;
    this.transport = transport;
    this.classLoaderId = classLoaderId;
    this.protectionDomain = protectionDomain;
    
    // The cache field is declared further down, but field initializers run right after super() and
    // before the rest of this body, so cache is already a live map here.
    if (this.logger.load) this.logger.memorize(cache);
    if (this.logger.load) this.logger.memorize(this);
    
  } // TransportClassLoader
  
  // ..........................................................................

  //.REVISIT..: only override findClass and do not override loadClass ???
  @Override public Class<?> loadClass(String className) throws ClassNotFoundException {
    if (logger.load) logger.load(this, "<loadClass ("+className+")>");
    // Delegates to the two-argument loadClass below, which adds its own log lines.
    return super.loadClass(className);
  }
  
  @Override protected Class<?> loadClass(String className, 
                                         boolean     resolve) throws ClassNotFoundException {
      if (logger.load) logger.load(this, "<loadClass ("+className+","+resolve+")>");
      // Parent-first lookup: the parent is asked first and findClass is only reached if the parent
      // throws ClassNotFoundException.
      Class<?> clazz = super.loadClass(className, resolve);
      if (clazz != null) {
        // The logged loader tells whether the class came from the parent or from this
        // transport-backed loader.
        if (logger.load) logger.load(this, "<loadClass ("+className+","+resolve+") - found in: "+clazz.getClassLoader()+">");
      }
      return clazz;
  }
  
  // ..........................................................................

  //.REVISIT..: only override findClass and do not override loadClass ???
  @Override protected Class<?> findClass(String className) throws ClassNotFoundException {
    if (logger.load) logger.load(this, "<findClass ("+className+")>");
    try {
      // Binary name to resource path, for example "a.b.C" becomes "a/b/C.class".
      String   resourcePath = className.replace('.','/').concat(".class");
      if (logger.load) logger.memorize(resourcePath);      
      // useCache is false, so class bytes are never stored in the cache. They are still read from
      // it when getResourceAsStream has already cached the same path.
      byte[]   resourceBytes = getResourceBytes(resourcePath, false);
      if (logger.load) logger.load(this, "<defineClass ("+className+")> - begin");
      // If the transport returns null, resourceBytes.length throws a NullPointerException, which
      // the catch below wraps.
      Class<?> clazz = defineClass(className, resourceBytes, 0, resourceBytes.length, protectionDomain);
      if (logger.load) logger.memorize(clazz);      
      if (logger.load) logger.load(this, "<defineClass ("+className+")> - end");
      return clazz;
    }catch(Exception e) {
      if (logger.load) logger.memorize(e);      
      if (logger.load) logger.load(this, e);      
      // Every Exception, from the transport or from defineClass, is reported as
      // ClassNotFoundException with the original as its cause. Errors such as ClassFormatError are
      // not Exceptions, so they pass through unwrapped.
      ClassNotFoundException cnfe = new ClassNotFoundException(className, e);
      if (logger.load) logger.memorize(cnfe);      
      throw cnfe;
    }    
  }
  
  // ..........................................................................

  private synchronized byte[] getResourceBytes(String  resourceName,
                                               boolean useCache) throws InterruptedException, IOException, Exception {
    // Because the method is synchronized on this loader, the cache lookup, the transport round
    // trip and the cache store run under one lock. Concurrent fetches on the same loader therefore
    // go one at a time.
    if (logger.load) logger.load(this, "getResourceBytes ("+resourceName+")");
    byte[] resourceBytes = cache.get(resourceName);
    if (resourceBytes != null) {
      if (logger.load) logger.load(this, "getResourceBytes ("+resourceName+") - found in cash");
      return resourceBytes;
    }
    if (logger.load) logger.load(this, "getResourceBytes ("+resourceName+") - needs to be retrieved ...");
    resourceBytes = transport.getResourceBytes(classLoaderId, resourceName);
    if (logger.load) logger.load(this, "getResourceBytes ("+resourceName+") - ... retrieved");
    // Only callers that pass useCache true store the result, and a null result would be stored as
    // well.
    if (useCache) cache.put(resourceName, resourceBytes);
    return resourceBytes;
  }
  
  // ..........................................................................

  private final HashMap<String,byte[]>  cache = new HashMap<String,byte[]>();
  
  // ..........................................................................
  
  public URL getResource(String name) {
    if (logger.load) logger.load(this, "<getResource ("+name+")>");
    // Inherited lookup only; the transport is not consulted here, unlike in getResourceAsStream.
    URL url = super.getResource(name);
    if (logger.load) logger.memorize(url);      
    return url;
  }
  protected URL findResource(final String name) {
    if (logger.load) logger.load(this, "<findResource ("+name+")>");
    URL url = super.findResource(name);
    if (logger.load) logger.memorize(url);      
    return url;
  }
  protected Enumeration<URL> findResources(final String name) throws IOException {
    if (logger.load) logger.load(this, "<findResources ("+name+")>");
    Enumeration<URL> enumeration = super.findResources(name);
    if (logger.load) logger.memorize(enumeration);      
    return enumeration;
  }

  public InputStream getResourceAsStream(final String name) {
    if (logger.load) logger.load(this, "<getResourceAsStream ("+name+")>");
    InputStream inputStream;
    // The parent and the inherited lookup come first; the transport is only asked when they yield
    // null.
    inputStream = super.getResourceAsStream(name);
    if (inputStream != null) {
      if (logger.load) logger.memorize(inputStream);      
      return inputStream;
    }
    try {
      // Bytes fetched here are cached by path, so a later request for the same name, including a
      // findClass for that path, is served without another transport call.
      byte[]            bytes = getResourceBytes(name, true);
      ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
      if (logger.load) logger.memorize(bais);      
      return bais;
    }catch(Exception e) {
      if (logger.load) logger.memorize(e);      
      if (logger.load) logger.load(this, e);
      // Any fetch failure is turned into null, which callers of getResourceAsStream read as "not
      // found".
      return null;
    }
  }
  protected Package definePackage(final String name,
                                  final String specTitle,
                                  final String specVersion,
                                  final String specVendor,
                                  final String implTitle,
                                  final String implVersion,
                                  final String implVendor,
                                  final URL sealBase) throws IllegalArgumentException {
    if (logger.load) logger.load(this, "<definePackage ("+name+","+specTitle+","+specVersion+","+specVendor+","+implTitle+","+implVersion+","+implVendor+","+sealBase+")>");
    Package _package = super.definePackage(name, specTitle, specVersion, specVendor, implTitle, implVersion, implVendor, sealBase);
    if (logger.load) logger.memorize(_package);      
    return _package;
  }

  protected Package getPackage(final String name) {
    if (logger.load) logger.load(this, "<getPackage ("+name+")>");
    Package _package = super.getPackage(name);
    if (logger.load) logger.memorize(_package);      
    return _package;
  }

  protected Package[] getPackages() {
    if (logger.load) logger.load(this, "<getPackages ()>");
    Package[] _packages = super.getPackages();
    if (logger.load) logger.memorize(_packages);      
    return _packages;
  }

  protected String findLibrary(String libname) {
    if (logger.load) logger.load(this, "<findLibrary ("+libname+")>");
    String name = super.findLibrary(libname);
    if (logger.load) logger.memorize(name);      
    return name;
  }
  
  // ..........................................................................
  
}
