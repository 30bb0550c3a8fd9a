/*
 * Declares the options of the get_damage_code request and turns a parsed OptionSet, plus optional
 * list items, into the request XML. The single instance is built in the static initializer on top
 * of the shared CommonOptions and ErrFileOption declarations. toXML checks two dependency rules
 * and returns null when either fails. It then writes the common header, the optional data file,
 * model and design-group elements, any list items, one damage code built from the part options,
 * and an optional error file element.
 */
package com.hp.tis.ewo.launcher.optdec;

import com.hp.tis.ewo.ewanapi.api.listitems.DamageCodeItem;
import com.hp.tis.ewo.ewanapi.api.listitems.IListItem;
import com.hp.tis.ewo.launcher.options.ActualOption;
import com.hp.tis.ewo.launcher.options.FormalOption;
import com.hp.tis.ewo.launcher.options.OptionDeclaration;
import com.hp.tis.ewo.launcher.options.OptionSet;
import com.hp.tis.ewo.launcher.options.SubOptionDeclaration;

/**
 * Declares the options of the get damage code request.
 */
public class DamageCodeOptions extends OptionDeclaration {
	
	/**
	 * This declaration uses the name S for the data file, while ASSYSTOptions uses S for special
	 * equipment and D for its data file.
	 */
	public final static FormalOption    dataFile =
		new FormalOption("S",      "data file",    String.class, false, null);
	
	public final static FormalOption    model =
		new FormalOption("t",      "model",        String.class, false,  null);
	
  /**
   * Design group. 
   */
	public final static FormalOption  group =
		new FormalOption("F",  "design group",
			String.class, true,  null);
	
  /**
   * Design sub group, depends on the design group option.
   */
	public final static FormalOption  subGroup =
		new FormalOption("f",  "design sub group",
			String.class, true,  null, 
			group);
			
	
	public final static FormalOption    damageId =
		new FormalOption("damageid", "damage id of part", String.class, true, null);
	
	public final static FormalOption    damagedPart =
		new FormalOption("damagedpart", "damaged part number", String.class, true, null);
	
	public final static FormalOption    damageType =
		new FormalOption("damagetype", "damage type of part", String.class, true, null);
	
	public final static FormalOption    repairType =
		new FormalOption("repairtype", "repair type of part", String.class, true, null);
	
	private final static CommonOptions    commonOptions  = CommonOptions.get();  
	private final static ErrFileOption  errFileOption = ErrFileOption.get();
	
	/**
	 * Stays null until the static block below runs; the sub-declaration fields above are set first
	 * because static initializers run in textual order.
	 */
	private static DamageCodeOptions instance = null;
	
	/**
	 * Private; registers the eight damage-code options after the shared sub-declarations.
	 */
	private DamageCodeOptions () {
		super(new SubOptionDeclaration[]{commonOptions, errFileOption});
		addOption(
			new FormalOption[]{ 
				dataFile,
				model,
				group,
				subGroup,
				damageId,
				damagedPart,
				damageType,
				repairType
			});
	}
    
    static {
    	instance = new DamageCodeOptions();
   }

	public static DamageCodeOptions get()
	{
		return instance;
	}    
    
  public String toXML(OptionSet optset, IListItem[] items)
	{
		// A null lookup means the option was not given; the checks below rely only on presence.
		ActualOption dataFileOpt	= optset.getOption(dataFile.getName());
		ActualOption modelOpt           = optset.getOption(model.getName());
		ActualOption groupOpt           = optset.getOption(group.getName());
		ActualOption subGroupOpt  	= optset.getOption(subGroup.getName());
		ActualOption damageIdOpt	= optset.getOption(damageId.getName());
		ActualOption damagedPartOpt	= optset.getOption(damagedPart.getName());
		ActualOption damageTypeOpt	= optset.getOption(damageType.getName());
		ActualOption repairTypeOpt	= optset.getOption(repairType.getName());

		//group and subGroup are not required values, but a sub group needs a group
		if ((groupOpt==null)&&(subGroupOpt!=null)) return null;
		
	//damageid, damagetype and repairtype can only be used together with damagedpart
		if ((damagedPartOpt == null) && ((damageIdOpt!=null) ||(damageTypeOpt!=null)||(repairTypeOpt!=null)))
			return null;

    	// Reaching this point means any -f came with -F, and any -damageid, -damagetype or
    	// -repairtype came with -damagedpart. For example, -f alone or -damagetype alone has
    	// already returned null.
    	StringBuffer b = new StringBuffer("<ewa-net-request>\n");
		b.append(commonOptions.toSubXML(optset));
		b.append("\t<action>\n");
		b.append("\t\t<get_damage_code>\n");
		
	//data file is not mandatory
		if ((dataFileOpt != null)&&(!dataFileOpt.getXMLValueString().equalsIgnoreCase("[null]"))) {
			// Written only when the value is not the literal [null], compared ignoring case, so
			// that value leaves the element out.
			b.append("\t\t\t<data_file>");
			b.append(dataFileOpt.getXMLValueString());
			b.append("</data_file>\n");		
		}
		
		if (modelOpt != null) {
			b.append("\t\t\t<type_baumuster>");
			b.append(modelOpt.getXMLValueString());
			b.append("</type_baumuster>\n");
		}
		
		
		// Group and sub group are optional; the check above guarantees that a written f_sub_group
		// is always preceded by its f_group.
		if (groupOpt != null){
			b.append("\t\t\t<f_group>");
			b.append(groupOpt.getXMLValueString());
			b.append("</f_group>\n");
		}
		
		if (subGroupOpt != null){	

			b.append("\t\t\t<f_sub_group>");
			b.append(subGroupOpt.getXMLValueString());
			b.append("</f_sub_group>\n");
		}
		
  	//Process list values
	  	if((items != null) && (items.length != 0))
	  		b.append(toXML(items,3));
	  		
	  	
		// List items are appended just above, only when items is non-null and non-empty, through
		// the inherited toXML with the argument 3. A single damage code entry follows only when
		// -damagedpart is given; id, damage type and repair type stay null when their options are
		// missing.
		if (damagedPartOpt!=null) {
			String id=null;
			if (damageIdOpt!=null) {
				id = damageIdOpt.getXMLValueString();
			}
			String damagedPartValue = damagedPartOpt.getXMLValueString();
			String damageTypeValue=null;
			if (damageTypeOpt!=null) {
				damageTypeValue = damageTypeOpt.getXMLValueString();
			}
			String repairTypeValue=null;
			if (repairTypeOpt!=null) {
				repairTypeValue = repairTypeOpt.getXMLValueString();
			}
			DamageCodeItem damageCode = new DamageCodeItem(id, damagedPartValue, damageTypeValue, repairTypeValue);
	  					b.append(damageCode.toXML(3));
		}

		
  		// An empty string from ErrFileOption leaves out the error file element.
  		String errXml = errFileOption.toSubXML(optset);
  		if(errXml.length() > 0) b.append("\t\t\t" + errXml);
		
  		// Closing tags run in reverse order of opening: get_damage_code, then action, then the
  		// root.
  		b.append("\t\t</get_damage_code>\n");
		b.append("\t</action>\n");
		b.append("</ewa-net-request>\n");
		return b.toString();
	}


	/**
	 * @inheritDoc
	 */
	public String toSubXML(OptionSet optset) {
		/**********************************************************************
		 * damage code option doesn't define sub XML child
		 **********************************************************************
		 */
		return "";
	}

}
