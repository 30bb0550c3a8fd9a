package com.hp.tis.ewo.clienttools.services.request.client.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * ObjectInputStream that resolves the classes of the objects it reads through the given class
 * loader, so that the application's own request and response classes are found.
 */
public class CustomObjectInputStream extends ObjectInputStream {
    private final ClassLoader classLoader;

    public CustomObjectInputStream(InputStream in, ClassLoader aClassLoader) throws IOException {
        super(in);
        classLoader = aClassLoader;
    }

    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // With no loader the default lookup is used.
        if (classLoader == null) {
            return super.resolveClass(desc);
        }
        try {
            // false resolves the class without initializing it. Classes the loader lacks fall back
            // to the default lookup.
            return Class.forName(desc.getName(), false, classLoader);
        } catch (ClassNotFoundException e) {
            return super.resolveClass(desc);
        }
    }
}
