package com.hp.tis.ewo.ewanapi.applet;

import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.security.CodeSource;
import java.security.PermissionCollection;

/**
 * The URL class loader used specifically for the applet only. Grants each
 * code source the permissions of its origin and the security policy.
 */
public class AppletURLClassLoader extends URLClassLoader {	


	/* +++ STATIC PROPERTIES +++ */
	
	/** The logger instance used for logging to any output device. */
	private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(AppletURLClassLoader.class);
	
	
	
	/* +++ CONSTRUCTORS +++ */ 
	
	public AppletURLClassLoader(URL[] urls) {
        // Constructors pass straight through; the only added behaviour is the logging in
        // getPermissions.
        super(urls);
    }

    public AppletURLClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    public AppletURLClassLoader(URL[] urls, ClassLoader parent, URLStreamHandlerFactory factory) {
        super(urls, parent, factory);
    }
    
    @Override
    protected PermissionCollection getPermissions(CodeSource codesource)
    {
        // The granted permissions are exactly those of URLClassLoader. A null codesource throws
        // NullPointerException here at toString, before the superclass sees it.
        logger.debug("Asking for permissions on: " + codesource.toString());
        return super.getPermissions(codesource);
    }
}
