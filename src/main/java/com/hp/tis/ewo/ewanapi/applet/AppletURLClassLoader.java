package com.hp.tis.ewo.ewanapi.applet;

import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;

/**
 * The URL class loader used specifically for the applet only. Grants each
 * code source the permissions of its origin and the security policy.
 */
public class AppletURLClassLoader extends URLClassLoader {	


	/* +++ STATIC PROPERTIES +++ */
	
	/** The logger instance used for logging to any output device. */
	private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(AppletURLClassLoader.class);
	
	
	
	/* +++ PROPERTIES +++ */
	
	/** A permission collection that contains all permissions (not granted to the loaded code). */
	PermissionCollection pc = null;
	/** The instance of permission. */
	Permission p = null;
	
	
	/* +++ CONSTRUCTORS +++ */ 
	
	public AppletURLClassLoader(URL[] urls) {
        super(urls);
        init(urls);
    }

    public AppletURLClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
        init(urls);
    }

    public AppletURLClassLoader(URL[] urls, ClassLoader parent, URLStreamHandlerFactory factory) {
        super(urls, parent, factory);
        this.init(urls);
    }
    
    /**
     * Initialize the loader and set up the permissions.
     * @param urls		The URLs of the loader.
     */
    protected void init(URL[] urls) {
        // Create java.security.PermissionCollection that contains all permissions.
        this.p = new AllPermission();
        this.pc = p.newPermissionCollection();
        pc.add(new AllPermission());
    }

    
    @Override
    protected PermissionCollection getPermissions(CodeSource codesource)
    {
        logger.debug("Asking for permissions on: " + codesource.toString());
        return super.getPermissions(codesource);
    }
}
