/*
 * Downloads a file over HTTP into memory and writes it to disk. The constructor builds the source
 * URL from the base URL, the file name and the current client user id. download() must run before
 * store() or replacePattern(), since both work on the byte array it fills. replacePattern()
 * rewrites that buffer in place, so edits made between download and store reach the written file.
 */
package com.hp.tis.ewo.setup;

import com.hp.tis.ewo.clienttools.services.CurrentClientUserIdService;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader
{
    private final UniversalLogService logger = UniversalLoggerFactory.getLogger(FileDownloader.class);
    
    private String downloadUrl = null;
    private String filename = null;
    private String sourceUrl = null;
    /**
     * Starts empty, so store() writes a zero-length file if it is called before download().
     */
    private byte[] fileData = new byte[0];

    private static final int CHUNK_SIZE = 4096;

    public FileDownloader(String aDownloadUrl, String aFilename)
    {
        String userid = CurrentClientUserIdService.getInstance().getUserId();        
        
        downloadUrl = aDownloadUrl;
        filename = aFilename;
        sourceUrl = StringUtil.cleanUrl(getDownloadUrl() + "/" + getFilename() + "?" + "userid" + "=" + userid);
    }


    public String getSourceUrl()
    {
        return sourceUrl;
    }



    public String getDownloadUrl()
    {
        return downloadUrl;
    }



    public void download() throws java.io.IOException
    {
        URL myUrl = null;
        HttpURLConnection conn = null;
        InputStream is = null;

        try
        {
            myUrl = new URL(getSourceUrl());
        } catch (java.lang.Exception ex)
        {
            throw new IOException("Illegal URL" + getSourceUrl());
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try
        {
            conn = (HttpURLConnection)myUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            is = conn.getInputStream();

            int size = 0;
            byte[] buffer = new byte[CHUNK_SIZE];

            do
            {
                // read() may return fewer bytes than asked, or zero. Only positive counts are
                // written, and the loop ends only on -1, the end of the stream.
                size = is.read(buffer, 0, CHUNK_SIZE);
                if (size > 0)
                    baos.write(buffer, 0, size);
            } while (size != -1); 

            // fileData is replaced only after the whole body is read, so a failed download keeps
            // the previous contents.
            fileData = baos.toByteArray();
        } catch (java.io.IOException ex)
        {
            logger.error("FATAL: Error connecting to server via URL: " + myUrl + " , " + ex.toString());
            throw ex;
        } finally
        {
            if (is != null) {
                try
                {
                    is.close();
                } catch (Exception ex)
                {
                }
            }

            if (conn != null)
            {
                conn.disconnect();
                conn = null;
            }
        }
    }



    public String getFilename()
    {
        return filename;
    }


    public static String getTarget(String aTargetDir, String aTargetFile)
    {
        return StringUtil.cleanPath(aTargetDir + File.separator + aTargetFile);
    }


    public void store(String aTargetDir, boolean bOverride) throws java.io.IOException
    {
        store(aTargetDir, getFilename(), bOverride);
    }


    public void store(String aTargetDir, String aTargetFile, boolean bOverride) throws java.io.IOException
    {
        File out = null;
        FileOutputStream os = null;

        try
        {
            out = new File(getTarget(aTargetDir, aTargetFile));
            // createNewFile() returns false when the file already exists. Then, without bOverride,
            // the existing file is left untouched; with bOverride it is overwritten.
            if (!out.createNewFile() && !bOverride)
                return;
            os = new FileOutputStream(out);
            os.write(fileData);
            os.flush();
        } catch (java.io.IOException ex)
        {
            logger.error("FATAL: Cannot write file to target: " + ex.toString());
            throw ex;
        } finally
        {
            if (os != null)
                os.close();
        }
    }


    public void replacePattern(String aSourcePattern, String aTargetPattern)
    {
        // Decodes and re-encodes with the platform default charset. aSourcePattern is a regular
        // expression, so literal text containing metacharacters must be quoted.
        String data = new String(fileData);
        data = data.replaceAll(aSourcePattern, aTargetPattern);
        fileData = data.getBytes();
    }
}
