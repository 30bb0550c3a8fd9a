package com.hp.tis.ewo.ewanapi.api.listitems;

/**
 * This class represents an API damage code item. It is used for example within an operation item instance.
 */
public class DamageCodeItem extends AbsListItem implements IListItem
{
	/* +++++ PROPERTIES +++++ */
	
	/** The damage ID. */
	private String id			= null;		// Optional.
	
	/** The damaged part. */
	private String part			= null;		// Is mandatory.
	
	/** Damage type. */
	private String type			= null;		// Optional.
	
	/** The repair type. */
	private String repairType	= null;		// Optional.
	
	
	/* +++++ CONSTRUCTORS +++++ */
	
	/**
	 * Returns an instance of this class according to the given properties.
	 * @param anId					ID of this damage code.
	 * @param aPart					Damaged part of this damage code.
	 * @param aType					Type of this damage code.
	 * @param aRepairType			Repair type of this damage code.
	 */
	public DamageCodeItem(String anId, String aPart, String aType, String aRepairType) {
		// All fields are set before checkFormat runs, since the check reads them; a failing check
		// throws out of the constructor, so no instance with a bad part exists.
		this.id				= anId;
		this.part			= aPart;
		this.type			= aType;
		this.repairType		= aRepairType;
		
		// Check the format according to the API (throws an exception if IllegalArgs). 
		this.checkFormat();
	}
	
	/**
	 * Returns an instance of this class according to the given part.
	 * @param aPart					Damaged part of this damage code.
	 */
	public DamageCodeItem(String aPart) {
		// The other three fields stay null, which makes toXML leave out their elements.
		this(null, aPart, null, null);
	}
	
	
	/* +++++ GETTER/SETTER ETC.  +++++ */
	
	/**
	 * Called by various constructors in case of instancing the class. Verifies the properties of this instance of the class
	 * and throws an IllegalArgumentException if one of the values is not OK.
	 * @throws IllegalArgumentException		If one of the arguments is illegal.
	 */
	public void checkFormat() throws IllegalArgumentException {
		// "Damaged part" field must be of length 5. If something else is received, throw an exception.
		if (part == null || part.length() != 5) {
			// The length must be exactly 5, not at most 5: "1234", "123456" and "" are all
			// rejected.
			throw new IllegalArgumentException("Part number may not be null or must be of length 5!");
		}
	}
	
	/**
	 * To XML String.
	 * @param tabIndent		Number of tabulators to start with concerning this element.
	 * @return				Returns a string containing this instance of damage code item as XML code.
	 */
	public String toXML(int tabIndent) {
		// Child elements always come in the order id, part, type, repair type. A null field is
		// left out; an empty string yields an empty element because getXMLString returns it
		// unchanged.
		StringBuffer buff = new StringBuffer();
		buff.append(getTabIndex(tabIndent)).append("<damage_code>\n");
		if (id != null) {
			buff.append(getTabIndex(tabIndent + 1)).append("<damage_id>").append(getXMLString(id)).append("</damage_id>\n");		
		}
		if (part != null) {
			buff.append(getTabIndex(tabIndent + 1)).append("<damaged_part>").append(getXMLString(part)).append("</damaged_part>\n");		
		}
		if (type != null) {
			buff.append(getTabIndex(tabIndent + 1)).append("<damage_type>").append(getXMLString(type)).append("</damage_type>\n");		
		}
		if (repairType != null) {
			buff.append(getTabIndex(tabIndent + 1)).append("<repair_type>").append(getXMLString(repairType)).append("</repair_type>\n");		
		}
		buff.append(getTabIndex(tabIndent)).append("</damage_code>\n");
		return buff.toString();
	}
}
