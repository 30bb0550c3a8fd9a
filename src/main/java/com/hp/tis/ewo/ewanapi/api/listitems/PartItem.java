package com.hp.tis.ewo.ewanapi.api.listitems;

/**
 * This class represents an API part item.
 */
public class PartItem extends AbsListItem implements IListItem
{
	/* +++++ PROPERTIES +++++ */
	
	/** The part number. */
	private String number			= null;	// Is mandatory.
	
	/** The quantity: In case of multiple parts. */
	private String quantity			= null; // Optional.
	
	/** The customer's name for that part. */
	private String name				= null; // Optional.
	
	/** Some additional text value can be given (like for exchange parts...). */
	private String additionalText	= null; // Optional.
	
	
	/* +++++ CONSTRUCTORS +++++ */
	
	/**
	 * Returns an instance of this class according to the given values.
	 * @param aNumber					The part number. Maximum size of 19 characters.
	 * @param aQuantity					The quantity of the given part number. Can be left blank if unused.
	 * @param aName						The name of the part (whatever you want). Can be left blank if unused.
	 * @param anAdditionalText			Additional text can be submitted here. Can be left blank if unused.
	 */
	public PartItem(String aNumber, String aQuantity, String aName, String anAdditionalText) {
		// Fields are set before checkFormat because the check reads number; an invalid number
		// throws out of the constructor.
		this.number				= aNumber;
		this.quantity			= aQuantity;
		this.name				= aName;
		this.additionalText		= anAdditionalText;
		
		// Check the format according to the API (throws an exception if IllegalArgs). 
		this.checkFormat();
	}
	
	/**
	 * Returns an instance of this class according to the given values.
	 * @param aNumber					The part number. Maximum size of 19 characters.
	 * @param aQuantity					The quantity of the given part number. Can be left blank if unused.
	 * @param aName						The name of the part (whatever you want). Can be left blank if unused.
	 */
	public PartItem(String aNumber, String aQuantity, String aName) {
		this(aNumber, aQuantity, aName, null);
	}
	
	/**
	 * Creates an instance of this class with the given part number. All other properties are unused (blank) and are unset.
	 * @param aNumber					The part number. Maximum size of 19 characters.
	 */
	public PartItem(String aNumber) {
		// "Blank" here means null, which leaves the element out of the XML; an empty string would
		// instead produce an empty element.
		this(aNumber, null, null, null);
	}
	
	/* +++++ GETTER/SETTER ETC.  +++++ */
	
	/**
	 * Called by various constructors in case of instancing the class. Verifies the properties of this instance of the class
	 * and throws an IllegalArgumentException if one of the values is not OK.
	 * @throws IllegalArgumentException		If one of the arguments is illegal.
	 */
	public void checkFormat() throws IllegalArgumentException {
		// "Part number" field is mandatory. If no number given, throw an exception.
		if (number == null || number.length() == 0) {
			// Only the length is tested, so a whitespace-only number such as " " passes.
			throw new IllegalArgumentException("Part number may not be null or empty!");
		}
		
		// Field length check.
		if (number.length() > 19) {
			// The limit is inclusive: 19 characters pass, 20 fail. Length counts UTF-16 chars, not
			// bytes, and escaping in toXML can make the written value longer.
			throw new IllegalArgumentException("Part number length may not exceed 19!");
		}
		
	}
	
	/**
	 * To XML String.
	 * @param tabIndent		Number of tabulators to start with concerning this element.
	 * @return				Returns a string containing this instance of part item as XML code.
	 */
	public String toXML(int tabIndent) {
		StringBuffer buff = new StringBuffer();
		buff.append(getTabIndex(tabIndent)).append("<part>\n");
		if (number != null) {
			// After construction number is never null, so this element is always written first.
			buff.append(getTabIndex(tabIndent + 1)).append("<number>").append(getXMLString(number)).append("</number>\n");		
		}
		if (quantity != null) {
			buff.append(getTabIndex(tabIndent + 1)).append("<quantity>").append(getXMLString(quantity)).append("</quantity>\n");		
		}
		if (name != null) {
			buff.append(getTabIndex(tabIndent + 1)).append("<name>").append(getXMLString(name)).append("</name>\n");		
		}
		if (additionalText != null) {
			buff.append(getTabIndex(tabIndent + 1)).append("<additional_text>").append(getXMLString(additionalText)).append("</additional_text>\n");		
		}
		buff.append(getTabIndex(tabIndent)).append("</part>\n");
		return buff.toString();
	}
}
