/*
 * Declares the options shared by the requests (application type, user credentials, trigger name,
 * locale and a few flags) and renders them as the request_header fragment. The other option
 * declarations embed this fragment: they fetch the single instance through get() and call toSubXML
 * while building their own documents. toXML here wraps that header alone in an ewa-net-request
 * root. ErrFileOption is attached as a sub-declaration, and a main method parses a sample command
 * line and logs the resulting XML.
 */
package com.hp.tis.ewo.launcher.optdec;

import com.hp.tis.ewo.ewanapi.api.listitems.IListItem;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;
import com.hp.tis.ewo.launcher.options.ActualOption;
import com.hp.tis.ewo.launcher.options.FormalOption;
import com.hp.tis.ewo.launcher.options.OptionDeclaration;
import com.hp.tis.ewo.launcher.options.OptionSet;
import com.hp.tis.ewo.launcher.options.SubOptionDeclaration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Declares the options common to all requests and generates the request header.
 */
public class CommonOptions extends OptionDeclaration {

	/**
	 * Used only by main to log the sample request.
	 */
	private static final UniversalLogService logger = UniversalLoggerFactory
			.getLogger(CommonOptions.class);

	
	public static final String OPTION_APPLICATION_WIS = "WIS-net";

	public static final String OPTION_APPLICATION_EPC = "EPC-net";

	
	/**
	 * The only option in this class built with a non-null last argument. toSubXML writes its value
	 * with getValueString rather than the getXMLValueString used for the credential and trigger
	 * elements.
	 */
	public final static FormalOption    application = 
		new FormalOption("application",      "application",      String.class, true,  OPTION_APPLICATION_WIS);
	
	public final static FormalOption 	userid =
		new FormalOption("userid",			"user id",			String.class, true,	 null);
	
	public final static FormalOption 	userdomain =
		new FormalOption("userdomain",		"user domain",		String.class, true,  null);
  
  /**
   * userpwd, the two cookie options, news and version are registered below, but toSubXML does not
   * write them into the header.
   */
  public final static FormalOption  userpwd =
    new FormalOption("userpwd",       "user password",    String.class, true,  null);
	
	public final static FormalOption 	smcookiename =
		new FormalOption("smcookiename",	"name of siteminder cookie",	String.class, true,  null);
	
  public final static FormalOption 	smcookievalue =
    new FormalOption("smcookievalue",		"value of siteminder cookie",	String.class, true,  null);

  public final static FormalOption 	triggername =
		new FormalOption("triggername",		"trigger name",		String.class, true,  null);
	
	public final static FormalOption 	localename =
		new FormalOption("locale",			"locale to be used for webapplication",
							                                String.class, true,  null);
	
	public final static FormalOption	news =
		new FormalOption("news",			null,				null,         true,  null);
	
	public final static FormalOption	version =
		new FormalOption("version",			null,				null,         true,  null);
	
	private final static ErrFileOption  errFileOption = ErrFileOption.get();
	
	/**
	 * Static fields initialize in textual order, so errFileOption is already set when this
	 * constructor passes it to super.
	 */
	private static CommonOptions instance 	= new CommonOptions();
    
    private CommonOptions () {
		super(new SubOptionDeclaration[]{errFileOption});
		addOption(
			new FormalOption[]{ 
				application,
				userid,
				userdomain,
                userpwd,
				smcookiename,
				smcookievalue,
				triggername,
				localename,
				news,
				version
			});
		// Each construction, including the extra one in main, overwrites the shared instance, so
		// get() returns the most recently built object.
		instance = this;
	}

	/**
	 * Returns the singleton instance of this class
	 * @return class instance
	 */
	public static CommonOptions get() {
		return instance;
	}
	
	/** 
	 * Generates sub XML. Generated XML is named subXML cause it doesn't define 
	 * document root element but needs to be inserted in some parent XML document to
	 * become a regular XML document.
	 * Example:
	   *<request_header>          
       *  <application_type>EPC-net</application_type>
       *  <locale>en_US</locale>
       *  <user_credentials>
       *    <user_id>...</user_id>
       *    <user_domain>...</user_domain>
       *  </user_credentials>
       *  <trigger_name>...</trigger_name>
       *</request_header>
	 * @see OptionDeclaration#toSubXML(OptionSet)
	 */
	public String toSubXML(OptionSet optset) {
		ActualOption applicationOpt	= optset.getOption(application.getName());
		ActualOption useridOpt		= optset.getOption(userid.getName());
		ActualOption userdomainOpt	= optset.getOption(userdomain.getName());
		ActualOption triggernameOpt	= optset.getOption(triggername.getName());
		ActualOption localenameOpt	= optset.getOption(localename.getName());
		
		// The tab indents the fragment one level, so it sits directly under the ewa-net-request
		// root.
		StringBuffer b = new StringBuffer("\t<request_header>\n");

		if (applicationOpt != null)
			b.append("\t\t<application_type>"+ applicationOpt.getValueString()+"</application_type>\n");
      
	    // The locale element is always present. Without -locale it falls back to the JVM default,
	    // for example en_US; a given value is written unescaped via getValueString.
	    String locale = Locale.getDefault().toString();
		if(localenameOpt != null)
		   locale = localenameOpt.getValueString();
		b.append("\t\t<locale>" + locale+"</locale>\n");
	
  		// Credentials depend on the user id: -userdomain without -userid produces neither a
  		// user_credentials nor a user_domain element.
  		if(useridOpt != null) {
  			b.append("\t\t<user_credentials>\n");
  			b.append("\t\t\t<user_id>"+ useridOpt.getXMLValueString()+"</user_id>\n");
  			if(userdomainOpt != null)
  				b.append("\t\t\t<user_domain>"+ userdomainOpt.getXMLValueString()+"</user_domain>\n");
  			b.append("\t\t</user_credentials>\n"); 
  		}
		
		if(triggernameOpt != null)
			b.append("\t\t<trigger_name>" + triggernameOpt.getXMLValueString()+"</trigger_name>\n");
		b.append("\t</request_header>\n");
		
	    return b.toString();
	}

	/**
	 * Generates full XMl document based on parameters passed as argument
	 * @see OptionDeclaration#toXML
	 */
	public String toXML(OptionSet optset, IListItem[] items) {
		// Unlike the action declarations, this writes only the header, with no action element; the
		// items argument is ignored.
		StringBuffer b = new StringBuffer("<ewa-net-request>\n");
		b.append(toSubXML(optset));
		b.append("</ewa-net-request>\n");	
		return b.toString();
	}
	
	
    /**
     * Parses a fixed sample command line against a fresh CommonOptions and logs the XML that the
     * option set produces.
     */
    public static void main(String[] argv) {
    	argv = line2Args("-application WIS-Net -userid testuser -userdomain localworkshop " + 
    						"-userpwd password -triggername dms_pipe_15 -news ");
    	List<OptionDeclaration> l = new ArrayList<>();
		l.add(new CommonOptions());
		OptionSet o = new OptionSet(argv, l);
		logger.info(o.toXML(null));
    }
}
