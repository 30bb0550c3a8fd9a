package com.hp.tis.ewo.launcher;

import com.hp.tis.ewo.common.win32.Environment;
import com.hp.tis.ewo.ewanapi.api.EnvironmentInfo;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.Hashtable;

/**
 * This class represents the EWANAPI.ini file.<p>
 * 
 * The file is read by the constructor. Errors while reading the file
 * are thrown as exceptions. Every get method takes a default value
 * which is returned if the key is not set.<p> 
 *
 */
public class IniFile
{
	private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(IniFile.class);

    /** This is the structure to hold all read values from the EWANAPI file */
    private Hashtable<String, Hashtable<String, String>> sections = new Hashtable<String, Hashtable<String, String>>();
    
    /** EWANAPI cokkie file identifier*/
	public static String COOKIE_FILE = ".ewanapi_cookie";
    
   /**
    * A constructor, reading the given EWANAPI initialization file,
    * or a guessed one if no file name is given.
    * @param fileName name of the file, supplied by the user
    * @throws java.io.FileNotFoundException
    * @throws java.io.StreamCorruptedException
    * @throws java.io.IOException
    */
    public IniFile(String fileName) throws FileNotFoundException,
                                           StreamCorruptedException,
                                           IOException
    {
        read(fileName);
    }

   /**
    * Get a property (= key/value combination) from the
    * given section.
    * @param sectionName the section name in the file
    * @param keyName the key for which we search
    * @param defaultString a default value
    * @param replaceVariables if true environment variables contained
    *                         in the value of a property will be replaced
    * @return return the value for a certain key
    * @throws NoSuchParameterException if property is not set 
    *         and <code>defaultString</code> is null
    */
    public String getString(String sectionName, String keyName, String defaultString, boolean replaceVariables)
                     throws NoSuchParameterException
    {
        String value = null;
        String newValue = null;
        Hashtable<String, String> section = sections.get(sectionName.toLowerCase());
        if (section != null)
        {
        	value = section.get(keyName.toLowerCase());
        }
        
        newValue = value;
        if (replaceVariables)
        {
            newValue = Environment.replaceEnvironmentVariables(value);
        }
        
        if (section != null)
        {
        	if (newValue != value)
        	{
        		section.put(keyName.toLowerCase(), newValue);
        		value = newValue;
        	}
        }
        
        if (value == null)
        {
            if (defaultString == null)
            {
                String errMsg = "";
                if (section == null)
                {
                    errMsg += " section " + sectionName + " not found";
                }
                else
                {
                    errMsg += " key " + keyName + " not found in section " + sectionName;
                }
                throw new NoSuchParameterException(errMsg);
            }
            else
            {
                value = defaultString;
            }
        }
        return value;
    }
    
    /**
     * Get a property (= key/value combination) from the
     * given section.
     * It replaces environment variables in the value.
     * @param sectionName the section name in the file
     * @param keyName the key for which we search
     * @param defaultString a default value
     * @return return the value for a certain key
     * @throws NoSuchParameterException if property is not set 
     *         and <code>defaultString</code> is null
     */
    public String getString(String sectionName, String keyName, String defaultString)
                     throws NoSuchParameterException
    {
        return getString(sectionName, keyName, defaultString, true);
    }
    
   /**
    * Get a property (= key/value combination) from the
    * given section.
    * @param sectionName the section name in the file
    * @param keyName the key for which we search
    * @return returns true, if key has value "true". In all other cases
    *         it returns false.
    * @param defaultString a default value
    * @throws NoSuchParameterException if property is not set 
    *         and <code>defaultString</code> is null
    */
    public boolean getBoolean(String sectionName, String keyName, String defaultString)
                     throws NoSuchParameterException
    {
        String value = getString(sectionName, keyName, defaultString);
        if (value == null)
        {
            return false;
        }
        else
        {
            return value.equalsIgnoreCase("true");
        }
    }
   /**
    * Get a property (= key/value combination) from the
    * given section as an int.
    * 
    * @param sectionName the section name in the file
    * @param keyName the key for which we search
    * @param defaultString a default value if the keyName can't be found
    * @return value
    */
    public int getInt(String sectionName, String keyName, String defaultString)
                     throws NoSuchParameterException
    {
        return Integer.parseInt(getString(sectionName, keyName, defaultString));
    }

   /**
    * Reads a file. Reads the file given as parameter. If it is 
    * null, the file name is guessed instead.
    * @param fileName Name of EWANAPI initialization file.
    * @throws java.io.FileNotFoundException
    * @throws java.io.IOException
    * @throws java.io.StreamCorruptedException
    */
    private void read(String fileName) throws FileNotFoundException,
                                              IOException,
                                              StreamCorruptedException
    {
        File file = null;
        //1st try to open he file given as parameter
        if (fileName == null)
        {
        	fileName = guessIniFileName();
        }
        if (fileName == null)
        {
       		throw new FileNotFoundException();
        }
        file = new File(fileName);
        	
        if (file.exists())
        {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try
            {
            String line = null;
            int lineNo = 0;
            Hashtable<String, String> currSection = null;
            while ((line = reader.readLine()) != null)
            {
                line = line.trim();
                lineNo++;
                int l = line.length();
                char c = '\u0000';
                if (l > 0)
                {
                    c = line.charAt(0);
                }
                
                //Skip lines with a comment character at first position
                if (c == '#' || c == ';')
                {
                    continue;
                }

                // start of a section?            
                if (c == '[')
                {
                	//check for comments at the end of the line
                	int endIndex = line.indexOf(']');
                	int commentIndex = line.indexOf(" ;");
                    if (endIndex < 0)
                    {
                        throw new StreamCorruptedException("Line " + lineNo + ": Expected ']'");
                    }
                    else if (endIndex == 1)
                    {
                        throw new StreamCorruptedException("Line " + lineNo + ": Empty section name");
                    }
                    else if (commentIndex >= 0)
                    {
                    	if (commentIndex < endIndex)
                    	{
                    		throw new StreamCorruptedException("Line " + lineNo + ": comment starts in section name");
                    	}
                    	else if (line.substring(endIndex + 1, commentIndex).trim().length() > 0)
                    	{
	                    	throw new StreamCorruptedException("Line " + lineNo + ": illegal characters after section name");
                    	}
                    }
                    
                    String sectionName = line.substring(1, endIndex);
                    currSection = sections.get(sectionName);
                    logger.debug(getClass().getName()+": [" + sectionName +"]");
                    if (currSection == null)//new section
                    {
	                    currSection = new Hashtable<String, String>();
	                    sections.put(sectionName.toLowerCase(), currSection);
	                    continue;
                    }
                    else //section was called before already
                    {
                    	currSection.clear(); //throw away old values
                    	continue;
                    }
                }

                //blank lines might not enter here
                if (l > 0)
                {
                	int  eqIndex = line.indexOf('=');
                	int  commentIndex = line.indexOf(" ;");
                	if (eqIndex < 0)
                	{
                		throw new StreamCorruptedException("Expected \"=\" in line");
                	}
                	else if (commentIndex >= 0)
                	{
                		if (commentIndex < eqIndex)
                		{
                           throw new StreamCorruptedException("Line " + lineNo + ": comment starts in key name");
                		}
                	}
                	else
                	{
                		commentIndex = l;
                	}
                		
                	//line contains at least one = character
                	String key = line.substring(0, eqIndex).trim();
		    		if (key.length() == 0)
		    		{
		    		    throw new StreamCorruptedException("Line " + lineNo + ": missing key name");
		    		}
		    		
                	String value = line.substring(eqIndex + 1, commentIndex).trim();
                	if (currSection == null)
                	{
                	   throw new StreamCorruptedException("Line " + lineNo + ": no section defined");
                	}
		    	    if (value.length() > 0)
		    	    {
		    	       if (value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"')  //strip them
		    	       {
		    	 	      value = value.substring(1, value.length() - 1);
		    	       }
		            
		    		   currSection.put(key.toLowerCase(), value);
		    		   logger.debug(getClass().getName()+": "+key+"="+value);
		    	    }
                }
            }
            }
            finally
            {
                reader.close();
            }
        }
        else
        {
            throw new FileNotFoundException();
        }
    }
    
    
    /**
     * This method tries to guess the file name
     * @return String name of guessed file
     */
    public String guessIniFileName()
    {
        File file = null;
        String dir = System.getProperty("user.home");
        String fullPath = null;
        if (dir != null)
        {
            if (! dir.endsWith(""+File.separatorChar))
            {
                dir += File.separatorChar;
            }
            fullPath = dir + "EWANAPI.ini";

            logger.debug("Trying to read configuration from 'user.home' at: " + fullPath);
            file = new File(fullPath);
            if (file.exists())
            {
               logger.debug(getClass().getName()+": Found configuration as: " + fullPath);
            }
        }

        //test for file from the installation directory
        if (file == null || ! file.exists())
        {
           logger.debug(getClass().getName()+": Looking now for 'current' call location");

           dir = EnvironmentInfo.getInstallDir();
		   if (dir!=null) {
		   fullPath = dir + "EWANAPI.ini";
           file = new File(fullPath);
           logger.debug(getClass().getName()+": Try to find configuration at: " + fullPath);
           if (file.exists())
           {
              logger.debug(getClass().getName()+": Found configuration as: " + fullPath);
           }
		   }
      }
      if (file == null || !file.exists())
      {
          logger.debug(getClass().getName()+": Looking now for all path's in the systems's path");

          fullPath = getDirFromPath();
          if (fullPath != null) {
              file = new File(fullPath);		      
              logger.debug(getClass().getName()+": Try to find configuration at: " + fullPath);		      
              if (file.exists())
              {
                  logger.debug(getClass().getName()+": Found configuration as: " + fullPath);		         
              }
          }
          
      }
      if (file == null || !file.exists())
      {
    	 logger.debug(getClass().getName()+": Looking now for EWANAPI cookie");  
    	 fullPath = System.getProperty("user.home");
    	 if (fullPath != null) {
    		 fullPath += File.separator + COOKIE_FILE;
    	 }
    	 if (fullPath != null) {
    		 file = new File(fullPath);    		      
    		 logger.debug(getClass().getName()+": Try to find configuration at: " + fullPath); 	 
    		 if (file.exists())
    		 {
    			 logger.debug(getClass().getName()+": Found configuration as: " + fullPath);      
    		 }
    	 }
    	 
      }
        
      return fullPath;
    }  //guessIniFileName

    /**
     * tries to get the EWANAPI.ini file from the system's path.
     * @return the complete filename
     */
    protected String getDirFromPath()
    {
        String path = Environment.getEnvironmentVariable("path");            
        
        if (path != null)  {
	        String[] paths = path.split(File.pathSeparator);
	        
	        for (int i = 0; i < paths.length; i++)
	        {
	           File f = new File(new File(paths[i]), "EWANAPI.ini");		          
	           if (f.exists() && f.canRead())
	           {
	               return f.getAbsolutePath();
	           }
	        }
        }
        
        return null;
	}

	/**
     * The test method for handling the file.
     * @param argv
     */
    public static void main(String[] argv)
    {
        try
        {
            IniFile ini = new IniFile("WISAPI.ini");
            System.err.println(ini.getString("Files", "WIS-Net_DATA", null));
            System.err.println(Environment.replaceEnvironmentVariables("%JDK_HOME%; %WNHOME%; %TMP%"));
        }
        catch (NoSuchParameterException ex)
        {
            System.err.println(ex);
        }
        catch (FileNotFoundException ex)
        {
            System.err.println(ex);
        }
        catch (StreamCorruptedException ex)
        {
            System.err.println(ex);
        }
        catch (IOException ex)
        {
            System.err.println(ex);
        }
    }
}// IniFile
