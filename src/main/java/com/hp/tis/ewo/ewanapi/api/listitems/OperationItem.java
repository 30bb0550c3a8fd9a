package com.hp.tis.ewo.ewanapi.api.listitems;

/**
 * This class represents an API operation item. 
 */
public class OperationItem extends AbsListItem implements IListItem 
{
	/* +++++ PROPERTIES +++++ */
	
	/** The operation number. */
	private String number				= null;			// Mandatory.
	
	/** Corresponding number of work units for this operation. */
	private String workUnits			= null;			// Optional.
	
	/** Description of the operation to do. */
	private String description			= null;			// Optional.
	
	/** Comment referring to this operation. */
	private String comment				= null;			// Optional.
	
	/** Customer request referring to this operation. */
	private String customerRequest		= null;			// Optional.
	
	/** True if the work unit numbers in this instance are given in AW (if at all). */
	private boolean isAW				= true;			// Optional.
	
	/** The damage code to the related operation. */
	private DamageCodeItem damageCode	= null;			// Optional.
	
	
	/* +++++ CONSTRUCTORS +++++ */
	
	/**
	 * Returns an instance of this class according to the given values.
	 * @param aNumber				Number of the operation.
	 * @param aWorkUnits			Work units for this operation.
	 * @param isAW					If set to true, the work units are given in AW. Otherwise, they are interpreted as <strong>Minutes</strong>.
	 * @param aDescription			Description of this operation.
	 * @param aComment				Comment concerning this operation, if given.
	 * @param aCustomerRequest		Customer request concerning this operation.
	 * @param aDamageCode			Damage code for this operation.
	 */
	public OperationItem(String aNumber, String aWorkUnits, boolean isAW, String aDescription, String aComment, String aCustomerRequest, DamageCodeItem aDamageCode) {
		// No field is validated here: checkFormat accepts every value, so number, like every other
		// field, may be null and its element is then left out.
		this.number				= aNumber;
		this.workUnits			= aWorkUnits;
		this.isAW				= isAW;
		this.description		= aDescription;
		this.comment			= aComment;
		this.customerRequest	= aCustomerRequest;
		// The damage code is kept by reference; it was checked by its own constructor, so nothing
		// is rechecked here.
		this.damageCode			= aDamageCode;
		
		// Check the format according to the API (throws an exception if IllegalArgs). 
		this.checkFormat();
	}

	/**
	 * Returns an instance of this class according to the given values, without a damage code.
	 * @param aNumber				Number of the operation.
	 * @param aWorkUnits			Work units for this operation.
	 * @param isAW					If set to true, the work units are given in AW. Otherwise, they are interpreted as <strong>Minutes</strong>.
	 * @param aDescription			Description of this operation.
	 * @param aComment				Comment concerning this operation, if given.
	 * @param aCustomerRequest		Customer request concerning this operation.
	 */
	public OperationItem(String aNumber, String aWorkUnits, boolean isAW, String aDescription, String aComment, String aCustomerRequest) {
		this(aNumber, aWorkUnits, isAW, aDescription, aComment, aCustomerRequest, null);
	}

	/**
	 * Returns an instance of this class with the given number only. Work units are considered to be given in AW.
	 * @param aNumber				Number of the operation.
	 */
	public OperationItem(String aNumber) {
		// isAW is true here, but with workUnits null the aw attribute is never written.
		this(aNumber, null, true, null, null, null, null);
	}
	
	/**
	 * Sets a damage code for this operation.
	 * @param aDamageCode		The damage code instance (or null) to be used with this operation.
	 */
	public void setDamageCode(DamageCodeItem aDamageCode) {
		// Replaces any earlier damage code; passing null removes the damage_code element from the
		// output. No format check runs on this path.
		this.damageCode		= aDamageCode;
	}
	
	/* +++++ GETTER/SETTER ETC.  +++++ */
	
	/**
	 * Called by various constructors in case of instancing the class. Verifies the properties of this instance of the class
	 * and throws an IllegalArgumentException if one of the values is not OK.
	 * @throws IllegalArgumentException		If one of the arguments is illegal.
	 */
	public void checkFormat() throws IllegalArgumentException {
		// Everything is A-OK, nothing must be done here.
	}
	
	/**
	 * To XML String.
	 * @param tabIndent		Number of tabulators to start with concerning this element.
	 * @return				Returns a string containing this instance of operation item as XML code.
	 */
	public String toXML(int tabIndent) {
		StringBuffer buff = new StringBuffer();
		buff.append(getTabIndex(tabIndent)).append("<operation_item>\n");
		if (number != null) {
			buff.append(getTabIndex(tabIndent + 1)).append("<number>").append(getXMLString(number)).append("</number>\n");		
		}
		if (workUnits != null) {
			// The boolean is concatenated as "true" or "false". Example: workUnits "12" with isAW
			// false gives <work_units aw="false">12</work_units>. The attribute appears only when
			// workUnits is non-null.
			buff.append(getTabIndex(tabIndent + 1)).append("<work_units aw=\"" + isAW +"\">").append(getXMLString(workUnits)).append("</work_units>\n");		
		}
		if (description != null) {
			buff.append(getTabIndex(tabIndent + 1)).append("<description>").append(getXMLString(description)).append("</description>\n");		
		}
		if (comment != null) {
			buff.append(getTabIndex(tabIndent + 1)).append("<comment>").append(getXMLString(comment)).append("</comment>\n");		
		}
		if (customerRequest != null) {
			buff.append(getTabIndex(tabIndent + 1)).append("<customer_request>").append(getXMLString(customerRequest)).append("</customer_request>\n");		
		}
		
		// Add damage code if any exists.
		if (damageCode != null) {
			// Nested one level deeper so its lines align with the other child elements; it always
			// comes last, after customer_request.
			buff.append(this.damageCode.toXML(tabIndent + 1));
		}
		
		buff.append(getTabIndex(tabIndent)).append("</operation_item>\n");
		return buff.toString();
	}
}
