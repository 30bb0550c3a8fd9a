/*
 * Declares the command-line options of the call_assyst request and turns a parsed OptionSet into
 * the request XML. A single instance, built in the static initializer, registers the nineteen
 * ASSYST options on top of the shared CommonOptions and ErrFileOption declarations. toXML looks
 * each option up by name and rejects forbidden combinations by returning null. It then writes the
 * CommonOptions header, a call_assyst element with background and print attributes, one child
 * element per value option present, and an optional error file element.
 */
package com.hp.tis.ewo.launcher.optdec;

import com.hp.tis.ewo.ewanapi.api.listitems.IListItem;
import com.hp.tis.ewo.launcher.options.ActualOption;
import com.hp.tis.ewo.launcher.options.FormalOption;
import com.hp.tis.ewo.launcher.options.OptionDeclaration;
import com.hp.tis.ewo.launcher.options.OptionSet;
import com.hp.tis.ewo.launcher.options.SubOptionDeclaration;

/**
 * Declares the options of the call ASSYST request.
 */
public class ASSYSTOptions extends OptionDeclaration {
	//	=========================================================================
	//	Formal options definitions.
	//	=========================================================================
	public final static FormalOption    assyst =
		new FormalOption("ASSYST", null,    null,           false,  null); 
	
	/**
	 * Background and print are null-typed options that toXML reads only for presence: each becomes
	 * a true or false attribute on call_assyst, and print is rejected unless background is also
	 * given.
	 */
	public final static FormalOption    background =
	   	new FormalOption("Background", null,null,           true,  null);	
	public final static FormalOption    print =
		new FormalOption("p",      null,null,              true,  null);
	
	
	
	/**
	 * The value options from here down to dataFile each map to one child element of call_assyst,
	 * which toXML writes in this declaration order rather than command-line order.
	 */
	public final static FormalOption    vin =
		new FormalOption("V",      "VIN",          String.class, true,  null);
	public final static FormalOption    modelCode =
		new FormalOption("t",      "model code",   String.class, true,  null);
	public final static FormalOption    engineCode =
		new FormalOption("m",      "engine code",  String.class, true,  null);
	public final static FormalOption    specialEquipment =
		new FormalOption("S",      "special equipment",String.class, true, null);
	public final static FormalOption    serviceCode =
		new FormalOption("s",      "service code", String.class, true,  null);
	public final static FormalOption    workshopCode =
		new FormalOption("w",      "workshop code",String.class, true,  null);
	public final static FormalOption    customerName =
		new FormalOption("K",      "customer name",String.class, true,  null);
	public final static FormalOption    orderNumber =
		new FormalOption("A",      "order number", String.class, true,  null);
	public final static FormalOption    km =
		new FormalOption("k",      "kilometers run",String.class, true,  null);
	public final static FormalOption    miles =
		new FormalOption("M",      "mileage",      String.class, true,  null);
	public final static FormalOption    serviceSupervisor =
		new FormalOption("r",      "service supervisor",String.class, true, null);
	public final static FormalOption    dateCompleted =
		new FormalOption("f",      "date completed",String.class, true, null);
	public final static FormalOption    viscosity =
		new FormalOption("v",      "Viscosity",    String.class, true,  null);
	public final static FormalOption    byDialog =
		new FormalOption("d",      "by dialog",    String.class, true,  null);
	public final static FormalOption    description =
		new FormalOption("h",      "description",  String.class, true,  null);
	public final static FormalOption    dataFile =
		new FormalOption("D",      "data file",    String.class, true,  null);
	
	
	/**
	 * Both sub-declarations are fetched while the class initializes. They sit above the static
	 * block, and static initializers run in textual order, so they are already set when the
	 * constructor passes them to super.
	 */
	private final static CommonOptions    commonOptions  = CommonOptions.get();  
	private final static ErrFileOption    errFileOption = ErrFileOption.get();
	
	/**
	 * Holds the one instance; this null initializer runs first, and the static block below then
	 * replaces it.
	 */
	private static ASSYSTOptions instance   = null;
	
	/**
	 * Private, so the only instance is the one made in the static block; it registers the shared
	 * sub-declarations and then all nineteen ASSYST options.
	 */
	private ASSYSTOptions () {
	   	super(new SubOptionDeclaration[]{commonOptions, errFileOption});
		addOption(
			new FormalOption[]{ 
				assyst,
				background,
				print,
				vin,
				modelCode,
				engineCode,
				specialEquipment,
				serviceCode,
				workshopCode,
				customerName,
				orderNumber,
				km,
				miles,
				serviceSupervisor,
				dateCompleted,
				viscosity,
				byDialog,
				description,
				dataFile
			});
	}
    
    static {
    	instance = new ASSYSTOptions();
   	}

	/**
	 * Returns the instance built when the class was initialized.
	 */
	public static ASSYSTOptions get()
	{
		return instance;
	}    

  /*
   ************************************************************************** 
   *  Converts the option set to the call_assyst request XML.
   *  Returns null if the options are not a valid combination.
   *************************************************************************** 
   */
	public String toXML(OptionSet optset, IListItem[] items) {
		// Each lookup is by the formal option's name, and a null result means the option was not
		// given. Only presence matters for background and print, while the others supply their XML
		// value strings; the items argument is not read in this method.
		ActualOption backgroundOpt         = optset.getOption(background.getName());
		ActualOption printOpt               = optset.getOption(print.getName());
		ActualOption vinOpt                 = optset.getOption(vin.getName());
		ActualOption modelCodeOpt           = optset.getOption(modelCode.getName());
		ActualOption engineCodeOpt          = optset.getOption(engineCode.getName());
		ActualOption specialEquipmentOpt    = optset.getOption(specialEquipment.getName());
		ActualOption serviceCodeOpt         = optset.getOption(serviceCode.getName());
		ActualOption workshopCodeOpt        = optset.getOption(workshopCode.getName());
		ActualOption customerNameOpt        = optset.getOption(customerName.getName());
		ActualOption orderNumberOpt         = optset.getOption(orderNumber.getName());
		ActualOption kmOpt                  = optset.getOption(km.getName());
		ActualOption milesOpt               = optset.getOption(miles.getName());
		ActualOption serviceSupervisorOpt   = optset.getOption(serviceSupervisor.getName());
		ActualOption dateCompletedOpt       = optset.getOption(dateCompleted.getName());
		ActualOption viscosityOpt           = optset.getOption(viscosity.getName());
		ActualOption byDialogOpt            = optset.getOption(byDialog.getName());
		ActualOption descriptionOpt         = optset.getOption(description.getName());
		ActualOption dataFileOpt            = optset.getOption(dataFile.getName());

		// Vehicle identification is either a VIN or a model, engine or special-equipment code,
		// never both: for example, -V together with -t makes the method return null.
		if(vinOpt != null && (modelCodeOpt != null || engineCodeOpt != null || specialEquipmentOpt != null))
			return null; //only vin or modelCode,EngineCode,specialEqipment -combination can be used
		
		// With -Background the request needs a mileage (km or miles) and a workshop code, so
		// -Background -k 1000 without -w returns null. Without background, -p alone is rejected,
		// and any -t also needs -m.
		if(backgroundOpt != null) {
			if ((kmOpt == null && milesOpt == null)
			  ||workshopCodeOpt == null		
			   )
				return null; //background mode expects a mileage and the workshop code
		}else if(printOpt != null) 
			return null; //print is only allowed together with background
		 // if modelCode is set engineCode is expected to be set too
		if(modelCodeOpt != null && engineCodeOpt == null)
			return null; //expected engineCode value

		// The document is built only after every check has passed, so a non-null result always
		// holds a full request; the header from CommonOptions comes ahead of the action.
		StringBuffer b = new StringBuffer("<ewa-net-request>\n");
		b.append(commonOptions.toSubXML(optset));
		b.append("\t<action>\n");
		
		// The attributes are always written, as "false" when the flag was not given.
		b.append("\t\t<call_assyst background=\"" + (backgroundOpt != null ? "true" : "false") + "\"" +
			" print=\"" + (printOpt != null ? "true" : "false") + "\">\n");
		
		if (vinOpt != null)
			b.append("\t\t\t<vin>"+ vinOpt.getXMLValueString()+"</vin>\n");
		if (modelCodeOpt != null)
			b.append("\t\t\t<type_baumuster>"+ modelCodeOpt.getXMLValueString()+"</type_baumuster>\n");
		if (engineCodeOpt != null)
			b.append("\t\t\t<motor_baumuster>"+ engineCodeOpt.getXMLValueString()+"</motor_baumuster>\n");
		if (specialEquipmentOpt != null)
			b.append("\t\t\t<special_equipment_code>"+ specialEquipmentOpt.getXMLValueString()+"</special_equipment_code>\n");
		if (serviceCodeOpt != null)
			b.append("\t\t\t<service_code>"+ serviceCodeOpt.getXMLValueString()+"</service_code>\n");
		if (workshopCodeOpt != null)
			b.append("\t\t\t<workshop_code>"+ workshopCodeOpt.getXMLValueString()+"</workshop_code>\n");
		if (customerNameOpt != null)
			b.append("\t\t\t<customer_name>"+ customerNameOpt.getXMLValueString()+"</customer_name>\n");
		if (orderNumberOpt != null)
			b.append("\t\t\t<order_number>"+ orderNumberOpt.getXMLValueString()+"</order_number>\n");
		// km and miles share the mileage element and differ only in the unit attribute; if both
		// are given, two mileage elements are written, km first.
		if (kmOpt != null)
			b.append("\t\t\t<mileage unit=\"km\">"+ kmOpt.getXMLValueString()+"</mileage>\n");
		if (milesOpt != null)
			b.append("\t\t\t<mileage unit=\"miles\">"+ milesOpt.getXMLValueString()+"</mileage>\n");
		if (serviceSupervisorOpt != null)
			b.append("\t\t\t<service_supervisor>"+ serviceSupervisorOpt.getXMLValueString()+"</service_supervisor>\n");
		if (dateCompletedOpt != null)
			b.append("\t\t\t<date_completed>"+ dateCompletedOpt.getXMLValueString()+"</date_completed>\n");
		if (viscosityOpt != null)
			b.append("\t\t\t<viscosity>"+ viscosityOpt.getXMLValueString()+"</viscosity>\n");
		if (byDialogOpt != null)
			b.append("\t\t\t<by_dialog>"+ byDialogOpt.getXMLValueString()+"</by_dialog>\n");
		if (descriptionOpt != null)
			b.append("\t\t\t<description>"+ descriptionOpt.getXMLValueString()+"</description>\n");
		if (dataFileOpt != null)
			b.append("\t\t\t<data_file>" + dataFileOpt.getXMLValueString() + "</data_file>\n");
		
     /*
	  ******************************************
      * Tag <error_file> has to be optional!   *
	  ******************************************
 	  */
		String errXml = errFileOption.toSubXML(optset);
		// An empty string from ErrFileOption leaves the element out; a non-empty one is indented
		// to the call_assyst child level.
		if (errXml.length() > 0) b.append("\t\t\t" + errXml);
		
		// Closing tags mirror the opening order: call_assyst, then action, then the
		// ewa-net-request root.
		b.append("\t\t</call_assyst>\n");
		b.append("\t</action>\n");
		b.append("</ewa-net-request>\n");
		return b.toString();
	}

	/**
	 * @inheritDoc
	 */
	public String toSubXML(OptionSet optset) {
		/**********************************************************************
		 * assyst -option doesn't define sub XML child
		 **********************************************************************
		 */
		return "";
	}
}
