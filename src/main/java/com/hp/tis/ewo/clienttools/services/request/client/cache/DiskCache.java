/*
 * Stores each cached response as a serialized file in a directory named after the application
 * under java.io.tmpdir, with the file name as the entry's pointer. storeMe writes the response
 * under a new sequential name, and getMe reads it back through CustomObjectInputStream. deleteMe
 * removes one file, and clearMe removes every file with the .ewa extension. Because init() runs
 * clearMe, constructing a DiskCache deletes any .ewa files already in that directory.
 */
package com.hp.tis.ewo.clienttools.services.request.client.cache;

import com.hp.tis.ewo.clienttools.services.request.client.comm.CustomObjectInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class DiskCache extends LevelCacheImpl<String> {
    private long cacheId = 0;
    /**
     * The same extension both names new files and selects the files clearMe deletes.
     */
    private final String CACHE_FILE_EXTENSION = ".ewa";
    private final File tempDir;
    private final FilenameFilter filter = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            return name.endsWith(CACHE_FILE_EXTENSION);
        }
    };

    public DiskCache(String name, boolean isfirstLevelCache, Cache nextLevelCache,
            String applicationName) {
        super(name, isfirstLevelCache, nextLevelCache);
        String temp = System.getProperty("java.io.tmpdir");
        tempDir = new File(temp + File.separator + applicationName);
        // The directory must exist before init() lets clearMe list it.
        tempDir.mkdirs();
        init();
    }

    @Override
    protected String storeMe(Serializable request, Serializable response) {
        String pointer = makeFilename();
        File file = new File(tempDir, pointer);
        try {
            OutputStream outputStream = new FileOutputStream(file);
            ObjectOutputStream out = new ObjectOutputStream(outputStream);

            out.writeObject(response);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The name is returned even if writing failed; a later getMe on that missing or partial
        // file returns null.
        return pointer;
    }

    @Override
    protected void deleteMe(Serializable request, CacheEntry<String> cacheEntry) {
        File file = new File(tempDir, cacheEntry.pointer);
        System.out.println("DC Delete " + file.getAbsolutePath());

        file.delete();
    }

    @Override
    protected void clearMe() {
        File[] files = tempDir.listFiles(filter);
        for (File file : files) {
            file.delete();
        }
    }

    @Override
    Serializable getMe(String pointer) {
        InputStream istream = null;
        ObjectInputStream in = null;

        try {
            istream = new FileInputStream(new File(tempDir, pointer));

            // Resolve classes through this class's loader
            in = new CustomObjectInputStream(istream, this.getClass().getClassLoader());

            // Any read failure yields null; LevelCacheImpl.get then drops the entry from this
            // level's map and returns null.
            return (Serializable) in.readObject();
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        } catch (ClassNotFoundException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    // Sequence number for cache file names; the first id is 1
    private synchronized long getNextCacheId() {
        return ++cacheId;
    }

    private String makeFilename() {
        return makeFilename(Long.toString(getNextCacheId()));
    }

    private String makeFilename(final String id) {
        // For example, id 3 gives "Cache3.ewa".
        return "Cache" + id + CACHE_FILE_EXTENSION;
    }
}
