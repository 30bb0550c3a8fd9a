package com.hp.tis.ewo.setup;

import com.hp.tis.ewo.common.win32.Environment;
import com.hp.tis.ewo.global.HexCodec;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamCorruptedException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

public class IniFile
{
    private final static UniversalLogService logger = UniversalLoggerFactory.getLogger(IniFile.class);
    private java.util.Hashtable<String, Hashtable<String, String>> sections
            = new Hashtable<String, Hashtable<String, String>>();

    private String filename = null;
    
    /**
     * Reads the whole file eagerly. A missing, empty or malformed file all surface here as
     * FileNotFoundException.
     */
    public IniFile(String aUrl) throws java.io.FileNotFoundException
            , java.io.StreamCorruptedException, java.io.IOException {
        setFilename(aUrl);
        read(aUrl);
    }

    private void setFilename(String aUrl)
    {
        if (aUrl == null)
        {
            filename = null;
        } else
        {
            // Keeps the last path segment without its query, e.g. ".../ewanapi/EWANAPI.ini?a=1"
            // gives "EWANAPI.ini". An x-filename response header read later can replace it.
            filename = aUrl.substring(aUrl.lastIndexOf('/') + 1);
            int pos = filename.indexOf('?');
            if (pos != -1)
            {
                filename = filename.substring(0, pos);
            }
        }
    }
      

    public String getFilename()
    {
        return filename;
    }


    /**
     * Get the string value of a key in a specific section
     *
     * @param sectionName The name of the section (non-case-sensitve)
     * @param keyName The name of the key (non-case-sensitve)
     * @param defaultString The default value, when nothing was found
     * @return the value of the key as string, otherwise the defaultString value
     */
    public String getString(String sectionName, String keyName, String defaultString)
    {
        String value = null;
        // sectionName and keyName must be non-null.
        Hashtable<String, String> section = sections.get(sectionName.toLowerCase());
        if (section != null)
        {
            value = section.get(keyName.toLowerCase());
        }

        if (value == null)
        {
            value = defaultString;
        }

        // Evaluate environment variables in the value
        String newValue = Environment.replaceEnvironmentVariables(value);

        // Reference comparison: only a value that expansion actually changed is written back. When
        // the key was missing, the expanded default gets stored under it, so later calls with
        // another default return this one.
        if (section != null && newValue != value)
        {
            // Store the resolved value back into the section.
            section.put(keyName.toLowerCase(), newValue);
            value = newValue;
        }
        return value;
    }


    public boolean getBoolean(String sectionName, String keyName, String defaultString)
    {
        String value = getString(sectionName, keyName, defaultString);

        // Only "true" in any case counts as true; "yes" or "1" give false.
        if (value == null)
            return false;
        else
            return (value.equalsIgnoreCase("true"));
    }


    public int getInt(String sectionName, String keyName, String defaultString)
    {
        // Throws NumberFormatException for a non-numeric value, or when the key is missing and the
        // default is null.
        return Integer.parseInt(getString(sectionName, keyName, defaultString));
    }


    private void read(String fileUrl) throws java.io.FileNotFoundException
            , java.io.IOException, java.io.StreamCorruptedException
    {
		URL myUrl = null;
        HttpURLConnection conn = null;
        InputStream is = null;

        InputStreamReader ir = null;
		BufferedReader reader = null;
        int lineNo = 0;

        try
        {
			myUrl = new URL(fileUrl);
            if (fileUrl.indexOf("http") >= 0)
            {
                logger.debug("IniFile.read called in http-branch with: " + fileUrl);
                
                conn = (HttpURLConnection)myUrl.openConnection();
                conn.setRequestMethod("GET");
                conn.setUseCaches(false);

                String headerFilename = conn.getHeaderField("x-filename");
                if (headerFilename != null)
                {
                    // The header carries the name hex-encoded, and the decoded value replaces the
                    // name taken from the URL.
                    filename = HexCodec.fromHexadecimal(headerFilename);
                }

                is = conn.getInputStream();
                // Bytes are decoded with the platform default charset in both branches.
                ir = new InputStreamReader(is);
            }
            else
            {
                logger.debug("IniFile.read called in file-branch with: " + fileUrl);

                String fStr = fileUrl.substring(7);
                FileInputStream f = new FileInputStream(fStr);
                ir = new InputStreamReader(f);
            }

			reader = new BufferedReader(ir);

			String line = null;
            Hashtable<String, String> currSection = null;

			while ((line = reader.readLine()) != null)
            {
                line = line.trim();
				lineNo++;
				final int l = line.length();
				// An empty line keeps '\0', so it matches neither a comment nor a section and is
				// skipped.
				char c = '\0';

				if (l > 0)
                {
                    c = line.charAt(0);
                }

				// Is a comment line?
				if (c == '#' || c == ';')
                {
                    continue;
                }

				// Are we reading a section name?
				if (c == '[')
                {
					final int endIndex = line.indexOf(']');
					// A comment needs a space before the ';'. "a=b;c" keeps ";c" as part of the
					// value.
					final int commentIndex = line.indexOf(" ;");

					if (endIndex < 0)
						throw new java.io.StreamCorruptedException("Line " + lineNo
                                + ": Expected ']'");
					// An index of 1 means the line is "[]".
					if (endIndex == 1)
						throw new java.io.StreamCorruptedException("Line " + lineNo
                                + ": Empty section name");

					// Line continues after ']' ?
					if (commentIndex >= 0)
                    {
						// A " ;" before the ']' would put a comment into the section name.
						if (commentIndex < endIndex)
							throw new java.io.StreamCorruptedException("Line " + lineNo
                                    + ": comment starts in section name");

						// Are there illegal characters after the section name?
						if (line.substring(endIndex + 1, commentIndex).trim().length() > 0)
							throw new java.io.StreamCorruptedException("Line " + lineNo
                                    + ": illegal characters after section name");
					}

					// Fetch the section name and get a reference to the hashtable representing
					// the section
					final String sectionName = line.substring(1, endIndex);
					// A section repeated later in the file discards its earlier keys rather than
					// merging with them.
					currSection = sections.get(sectionName);

					// Is this a new section name?
					if (currSection == null)
                    {
                        currSection = new Hashtable<String, String>();
                        sections.put(sectionName.toLowerCase(), currSection);
                    } else
                    {
                        // Clear the old properties of this section, to avoid inheritance of
                        // old properties for identical key names.
                        currSection.clear();
                    }
                } else if (l > 0)
                {
                    final int eqIndex = line.indexOf('=');
                    int commentIndex = line.indexOf(" ;");

					// Is this a valid key = value line? (i.e. "xxx=f")
					if (eqIndex >= 0)
                    {
						// If the following " ;" is before the '=' char, someone is trying doing
						// something tricky with the key name.
						if (commentIndex >= 0 && commentIndex < eqIndex)
							throw new java.io.StreamCorruptedException("Line " + lineNo
                                    + ": comment starts in key name");

                        // Value line has no comment part (or broken comment)?
						if (commentIndex == -1)
                            commentIndex = l;

						// Extract key and value and make sure the key has something
						// where it is supposed to be.
                        final String key = line.substring(0, eqIndex).trim();
						if (key.length() == 0)
                            throw new java.io.StreamCorruptedException("Line " + lineNo
                                    + ": missing key name");
						// E.g. "Path = C:\\x ;note" gives key "Path" and value "C:\\x".
						String value = line.substring(eqIndex + 1, commentIndex).trim();

                        // We should have an active hashtable reference by now
						if (currSection == null)
                            throw new java.io.StreamCorruptedException("Line " + lineNo
                                    + ": no section defined");

                        // Empty values are not stored, so "key=" makes getString return the
                        // caller's default.
                        if (value.length() > 0)
                        {
                            // Remove possible quotes
                            if (value.charAt(0) == '"' && value.charAt(value.length()-1) == '"')
                                value = value.substring(1, value.length()-1);

                            // Insert/replace keys in list
                            currSection.put(key.toLowerCase(), value);
                        }
                    } else
                    {
                        // Did someone try to sneak in some bogus line?
						throw new java.io.StreamCorruptedException("Expected \"=\" in line");
                    }
                }
            }
        } catch (java.io.IOException ex)
        {
            // StreamCorruptedException is an IOException. Parse errors therefore also reach
            // callers as this FileNotFoundException, and their line message is dropped.
            throw new java.io.FileNotFoundException("Cannot find ini File: '" + fileUrl + "'!");
        } finally
        {
            try
            {
                if (reader != null)
                    reader.close();
            } catch (Exception ex)
            {
            }

	        try
            {
	            if (ir != null)
	                ir.close();
	        } catch (Exception ex)
            {
            }
            
            try
            {
                if (is != null)
                    is.close();
            } catch (Exception ex)
            {
            }
	            
            if (conn != null)
                conn.disconnect();
		}

        // A file with no lines at all is reported as not found.
        if (lineNo == 0)
			throw new java.io.FileNotFoundException("Cannot find ini File: '" + fileUrl + "'!");
    }


    /**
     * Manual check: loads an ini from a local server, prints one value and an expanded environment
     * string.
     */
    public static void main(String[] argv) {
        try {
            IniFile ini = new IniFile("https://localhost/EWA-net/download/clientapps/ewanapi/EWANAPI.ini");
            System.err.println(ini.getString("Files", "WIS-Net_DATA", null));
            System.err.println(Environment.replaceEnvironmentVariables(
                    "%JDK_HOME%; %WNHOME%; %TMP%"));
        } catch (FileNotFoundException ex) {
            System.err.println(ex);
        } catch (StreamCorruptedException ex) {
            System.err.println(ex);
        } catch (IOException ex) {
            System.err.println(ex);
        }
    }
}
