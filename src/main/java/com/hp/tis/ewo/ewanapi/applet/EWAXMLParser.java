package com.hp.tis.ewo.ewanapi.applet;

import com.hp.tis.ewo.ewanapi.api.listitems.DamageCodeItem;
import com.hp.tis.ewo.ewanapi.api.listitems.OperationItem;
import com.hp.tis.ewo.ewanapi.api.listitems.PartItem;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Class that serves a simple interface to parse EWA XML structured
 * request data.
 */
public class EWAXMLParser {
	
	/**
	 * Content handler for EWA XML nodes that are about to parse.
	 * Thus the order of the SAX call is important here.  
	 */
	private static class XMLContentHandler extends DefaultHandler {
	
		// mode information
		private static final int MODE_TOPLEVEL = 0;
		private static final int MODE_IN_EWANAPI = 1;
		private static final int MODE_IN_COMMANDLINE = 2;
		private static final int MODE_IN_APPLICATIONID = 3;
		private static final int MODE_IN_ITEMS = 4;
		private static final int MODE_IN_PART = 5;		
		private static final int MODE_IN_OPERATION = 6;
		
		// element names
		private static final String EWANAPI = "ewanapi";
		private static final String COMMANDLINE = "commandLine";
		private static final String APPLICATIONID = "applicationID";
		private static final String ITEMS = "items";
		private static final String PART = "part";
		private static final String OPERATION = "operation";
		private static final String DAMAGECODE = "damageCode";		
		private static final Object WISNET_ID = "WISNET";
		private static final Object EPCNET_ID = "EPCNET";
		
		// local variables
		private int mode = MODE_TOPLEVEL;
		private EWANAPIData data;

		/**
		 * Constructor to initialize variables.
		 */
		public XMLContentHandler() {
			data = new EWANAPIData();
		}
		
		/**
		 * This will previously scan for obviously errors in the
		 * structure of the EWA XML-Request. It will fail if we are not
		 * on the top level node of the given structure.<br/>
		 * Furthermore 'applicationID' must be set.
		 */
		public void endDocument() throws SAXException {
			if (mode != MODE_TOPLEVEL) {
				throw new SAXParseException("not at top-level at document-end",
						null);
			}
			// A missing commandLine becomes an empty string, so later code never receives a null
			// command line.
			if (data.getCommandLine() == null && data.getCommandLine() == null) {
				// a missing 'commandLine' element is accepted
				data.setCommandLine("");
			}
			// Parsing fails without an applicationID element, so callers can rely on
			// getApplicationID being non-null.
			if (data.getApplicationID() == null) {
				throw new SAXParseException("'applicationID' element is missing", null);
			}
		}
		 
		/**
		 * Called by SAX parser on each open element node to delegate
		 * element handling based on the current parsing mode and encountered
		 * node name. 
		 */
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Elements are matched on localName, so this parser relies on a namespace-aware reader
			// that fills in localName.
			if (localName.equals(EWANAPI)) {
				if (mode != MODE_TOPLEVEL) {
					wrongElementHere(localName);					
				} 
				
				mode = MODE_IN_EWANAPI;
			} else if (localName.equals(COMMANDLINE)) {
				if (mode != MODE_IN_EWANAPI) {
					wrongElementHere(localName);
				}

				mode = MODE_IN_COMMANDLINE;
				data.setCommandLine("");
			} else if (localName.equals(APPLICATIONID)) {
				if (mode != MODE_IN_EWANAPI) {
					wrongElementHere(localName);
				}
				mode = MODE_IN_APPLICATIONID;
			} else if (localName.equals(ITEMS)) {
				if (mode != MODE_IN_EWANAPI) {
					wrongElementHere(localName);
				}
				mode = MODE_IN_ITEMS;
			} else if (localName.equals(PART)) {
				if (mode != MODE_IN_ITEMS) {
					wrongElementHere(localName);
				}
				mode = MODE_IN_PART;
				data.addItem(createPart(attributes));
			} else if (localName.equals(OPERATION)) {
				if (mode != MODE_IN_ITEMS) {
					wrongElementHere(localName);
				}
				mode = MODE_IN_OPERATION;
				data.addItem(createOperation(attributes));
			} else if (localName.equals(DAMAGECODE)) {
				// A damageCode inside an operation is attached to that operation. At items level
				// it becomes a separate item. The cast is valid because the last item added in
				// operation mode is always an OperationItem.
				if (mode == MODE_IN_OPERATION) {
				    OperationItem operationItem = (OperationItem) data.getLastItem();
					operationItem.setDamageCode(createDamageCodeItem(attributes));
				} else if (mode == MODE_IN_ITEMS) {
					data.addItem(createDamageCodeItem(attributes)); 
				} else {
					wrongElementHere(localName);					
				}
			} else {
				// Any element outside the known set aborts the parse instead of being skipped.
				throw new SAXParseException("'" + localName + "' is an unknown element", null);
			}
		}

		/**
		 * This is called for the occurrence of a closing tag of an XML element.
		 * Here we simply reset our parse context dependent on the last set parse context
		 * information.
		 */
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (localName.equals(EWANAPI)) {
				// Modes are reset by tag name alone; nesting is checked only on the opening tags
				// in startElement.
				mode = MODE_TOPLEVEL;
			} else if (localName.equals(COMMANDLINE)) {
				mode = MODE_IN_EWANAPI;
				data.setCommandLine(data.getCommandLine().trim());
			} else if (localName.equals(APPLICATIONID)) {
				mode = MODE_IN_EWANAPI;
			} else if (localName.equals(ITEMS)) {
				mode = MODE_IN_EWANAPI;
				// An items element must hold at least one part, operation or damageCode, or the
				// whole request is rejected.
				if (data.getLastItem() == null) {
					throw new SAXParseException("empty 'items' element", null);
				}
			} else if (localName.equals(PART)) {
				mode = MODE_IN_ITEMS;
			} else if (localName.equals(OPERATION)) {
				mode = MODE_IN_ITEMS;
			} else if (localName.equals(DAMAGECODE)) {
				// just do nothing here
			} else {
				throw new SAXParseException("'" + localName + "' is an unknown element", null);
			}
		}

		/**
		 * This is our main routine here - called by the SAX parser when it encounters
		 * some text data.
		 * It will make a distinction based on the current parse context and either do
		 * nothing or collect information into our data container.
		 */
		public void characters(char ch[], int start, int length) throws SAXException {
			// Text is trimmed, so whitespace-only text between elements passes the default case.
			// SAX may deliver text in several chunks; the command line collects them untrimmed from its
			// start tag and is trimmed at its end tag.
			String chunk = new String(ch, start, length);
			String text = chunk.trim();
			
			switch(mode) {
				case MODE_IN_COMMANDLINE:
					data.setCommandLine(data.getCommandLine() + chunk);
					break;
				case MODE_IN_APPLICATIONID:
					// check valid application IDs
					if(text.equals(WISNET_ID) || text.equals(EPCNET_ID)) {
						data.setApplicationID(text);
					} else {
						throw new SAXParseException("unknown applicationId: "
							+ text, null);
					}
					break;

				default:
					// nothing to do or accept here
					if (text.length() > 0) {
						throw new SAXParseException("text '" + text + "' is not allowed here", null);
					} 
			}
		}

		/**
		 * Access to the parsed data object.
		 * @return - Parsed data.
		 */
		public EWANAPIData getData() {
			return data;
		}


		/**
		 * Tries to log every context error in details by always creating an exception for each encountered error. 
		 * @param name - Name of illegal context element
		 * @throws SAXParseException - Always thrown!
		 */
		private void wrongElementHere(String name) throws SAXParseException {
			throw new SAXParseException("'" + name
					+ "' isn't allowed at this position",
					null);
		}
		
		/**
		 * Simple constructor to convert XML attributes into a {@link OperationItem}.
		 * @param attributes
		 * @return {@link OperationItem}
		 */
		private OperationItem createOperation(Attributes attributes) {
			String number = attributes.getValue("number");
			String workUnits = attributes.getValue("workUnits");
			String isAw = attributes.getValue("isAw");
			String description = attributes.getValue("description");
			String comment = attributes.getValue("comment");
			String customerRequest = attributes.getValue("customerRequest");
			
			OperationItem item;
			// When only number is given, the one-argument constructor is used; isAw counts as true
			// only for the exact string "true".
			if(workUnits == null && isAw == null 
					&& description == null && comment == null && customerRequest == null) {
				item = new OperationItem(number);
			}
			else {
				item = new OperationItem(
						number, workUnits, (isAw != null) && isAw.equals("true"), description, comment, customerRequest);
			}
			
			return item;
		}
		
		/**
		 * Simple constructor to convert XML attributes into a {@link PartItem}.
		 * @param attributes
		 * @return {@link PartItem}
		 */
		private PartItem createPart(Attributes attributes) {
			String number = attributes.getValue("number");
			String quantity = attributes.getValue("quantity");
			String name = attributes.getValue("name");
			String additionalText = attributes.getValue("additionalText");
			
			PartItem item;
			// additionalText selects the four-argument form even when quantity and name are
			// missing.
			if(additionalText != null) {
				item = new PartItem(number, quantity, name, additionalText);
			}
			else {
				if(quantity == null && name == null) {
					item = new PartItem(number);
				}
				else {
					item = new PartItem(number, quantity, name);
				}				
			}
			
			return item;
		}
	
		/**
		 * Simple constructor to convert XML attributes into a {@link DamageCodeItem}.
		 * @param attributes
		 * @return {@link DamageCodeItem}
		 */
		private DamageCodeItem createDamageCodeItem(Attributes attributes) {
			String id = attributes.getValue("id");
			String part = attributes.getValue("part");
			String type = attributes.getValue("type");
			String repairType = attributes.getValue("repairType");

			DamageCodeItem item;
			// With only the part attribute (or none), the single-argument constructor is used.
			if(id == null && type == null && repairType == null) {
				item = new DamageCodeItem(part);
			}
			else {
				item = new DamageCodeItem(id, part, type, repairType);
			}
			
			return item;
		}		
	}
	
	/**
	 * Static method to convert an XML String to an EWANAPIData instance.
	 * @param content - XML String with Expected EWA format
	 * @return {@link EWANAPIData} container.
	 * @throws SAXException
	 */
	public static EWANAPIData parseToData(String content) throws SAXException {
	    XMLReader reader = XMLReaderFactory.createXMLReader();
	    
		// initialize and register the content handler 
		XMLContentHandler contentHandler = new XMLContentHandler();
		reader.setContentHandler(contentHandler);
		
		// we use the default error handler
		reader.setErrorHandler(new DefaultHandler());
		
		// external entities resolve to nothing so that no external resources get loaded
		reader.setEntityResolver(new EntityResolver() {
			// Every external entity resolves to empty content, so a DOCTYPE or entity reference
			// never triggers a file or network read.
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
				
		// get the content to parse as a stream
		StringReader stringReader = new StringReader(content);
		
		try { 
			InputSource inputSource = new InputSource(stringReader);
			// A SAXException from the handler propagates to the caller with no partial data
			// returned; an IOException is swallowed, because reading from a StringReader does not
			// do I/O.
			reader.parse(inputSource);
		} catch (IOException ex) {
			// this will not happen
		} finally {
			stringReader.close();
		}
		
		return contentHandler.getData();
	}
}
