/*
 * Collapses repeated separators in file paths and URLs while keeping the leading ones.
 */
package com.hp.tis.ewo.setup;

import java.io.File;

public class StringUtil {
	
  /**
   * Separators at indices 0 and 1 are always kept, so a leading double separator survives; on
   * Windows C:\a\\b becomes C:\a\b.
   */
  public static String cleanPath(String aString) {
  	StringBuffer newString = new StringBuffer();
  	for(int i=0; i < aString.length(); i++) {
  	  if(aString.charAt(i) == File.separatorChar && i > 1) {
  	  	if(aString.charAt(i-1) != File.separatorChar)
  	  		newString.append(aString.charAt(i));
  	  }
  	  else {
  	  	newString.append(aString.charAt(i));
  	  }
  	}
  	return newString.toString();
  }
  
  public static String cleanUrl(String aString) {
  	StringBuffer newString = new StringBuffer();
  	for(int i=0; i < aString.length(); i++) {
  	  if(aString.charAt(i) == '/' && i > 10) {
  	  	if(aString.charAt(i-1) != '/')
  	  		newString.append(aString.charAt(i));
  	  }
  	  else {
  	  	newString.append(aString.charAt(i));
  	  }
  	}
  	return newString.toString();
  }
  
}
