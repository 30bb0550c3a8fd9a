package com.hp.tis.ewo.clienttools.services;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Read the value of one or more XML elements from the server.
 * 
 */
public class XMLValueReader {
    /**
     * Read a single XML Attribute Value from the server.
     * @param tag -- tag of the attribute to be read
     * @return the string contained in the attribute.
     */
    public String getValue(String userid, String urlStr, String tag) {
        String[] values = getValues(userid, urlStr, null, new String[] {tag});
        if (values == null) return null;
        else                return values[0];
    }
    
    /**
     * Read one or more XML Attribute Values from the server.
     * @param tagRoot -- pass in a <code>String</code> to prepare for all tags to be read share the
     * same tag root. Example: <code>tr=printer.applicationTypes.appletJava</code>. It is sent along
     * with the values in <code>tags</code>.
     * @param tags -- an array of tag strings, referring to the XML Value attributes to be retrieved.
     * If a <code>tagRoot</code> is specified, then the <code>tags</code> only need to be passed
     * <i>without</i> their common tagroot.
     * @return a <code>String[]</code> with the values read. Indexed identically to their correspondent 
     * value in the input <code>tags</code>.
     */
    public String[] getValues(String userid, String urlStr, String tagRoot, String[] tags) {
        // Throws NullPointerException when tags is null.
        String[] xmlValues = new String[tags.length];
        String tagRootDot = null;
        int tagRootLength = 0;
        try {
            StringBuffer stringBuffer = new StringBuffer(urlStr + "/xmlparameter?userid=" + userid);
            if (tagRoot != null)
            {
                stringBuffer.append("&tr=").append(tagRoot);
                tagRootDot = tagRoot + ".";
                tagRootLength = tagRoot.length();
            }
            for (int i = 0; i < tags.length; i++)
            {
                String tagValue = tags[i];
                // With a root set, a tag that starts with "root." is cut to ".rest" and keeps its
                // leading dot, so the server receives tr=root and t0=.rest.
                if (tagRootLength != 0)
                  if (tags[i].startsWith(tagRootDot))
                      tagValue = tagValue.substring(tagRootLength);
                // Parameter names t0, t1, ... carry the array position; the reply headers
                // x-ewa-t0, x-ewa-t1, ... are matched back by that same position.
                stringBuffer.append("&t").append(i).append('=').append(tagValue);
            }
            URL url = new URL(stringBuffer.toString());
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            if (null != httpConn)
            {
                // Reading the first header opens the connection; each missing header leaves a null
                // in its slot.
                for (int i = 0; i < tags.length; i++)
                     xmlValues[i] = httpConn.getHeaderField("x-ewa-t"+i);
            }
        return xmlValues;
        }
        catch (IOException e) {
          // Any I/O failure gives null for the whole array rather than an array of nulls.
          return null;
        }
    }
}
