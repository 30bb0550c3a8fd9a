/*
 * Declares the command-line options of the ASRA call and turns a parsed option set into an
 * ewa-net-request XML document. One shared instance registers the ASRA formal options on top of
 * the common and error-file sub-declarations. toXML first rejects bad option combinations by
 * throwing IllegalArgumentException with a numeric code as its message. It then writes one element
 * per given option, followed by operation items built from list items and from the comma-separated
 * operation option, and finally the error-file fragment. main parses a fixed sample command line
 * and logs the XML the resulting option set produces.
 */
package com.hp.tis.ewo.launcher.optdec;

import com.hp.tis.ewo.ewanapi.api.listitems.IListItem;
import com.hp.tis.ewo.ewanapi.api.listitems.OperationItem;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;
import com.hp.tis.ewo.launcher.options.ActualOption;
import com.hp.tis.ewo.launcher.options.FormalOption;
import com.hp.tis.ewo.launcher.options.OptionDeclaration;
import com.hp.tis.ewo.launcher.options.OptionSet;
import com.hp.tis.ewo.launcher.options.SubOptionDeclaration;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class ASRAOptions extends OptionDeclaration
{
    private static final UniversalLogService logger =
            UniversalLoggerFactory
                    .getLogger(ASRAOptions.class);
    // -----------------------------------------------------------------
    // formal options for ASRA call
    // -----------------------------------------------------------------
    public static final FormalOption asra =
            new FormalOption("ASRA", null, null, false, null);

    /**
     * Only its presence is read: it switches the background attribute of call_asra from "false" to
     * "true", and its value is ignored.
     */
    public static final FormalOption background =
            new FormalOption("Background", null, null, true, null);

    /**
     * toXML requires exactly three characters: "WDB" passes, while "WD" or "WDBX" throws
     * IllegalArgumentException with message "-101".
     */
    public static final FormalOption wmc =
            new FormalOption("WMC", "World Manufacturer Code", String.class,
                    true, null);

    /**
     * Type/model must be given whenever steering or production number is given, and it is written
     * to the XML only when no VIN is present.
     */
    public static final FormalOption model =
            new FormalOption("T", "model", String.class, true, null);

    public static final FormalOption engineCode =
            new FormalOption("M", "engine code", String.class, true, null);

    public static final FormalOption vin =
            new FormalOption("V", "VIN", String.class, true, null);

    public static final FormalOption steering =
            new FormalOption("L", "steering / factory", String.class, true,
                    null);

    public static final FormalOption productionNumber =
            new FormalOption("P", "production number", String.class, true, null);

    /**
     * The value may list several operation numbers separated by commas, and each one becomes its
     * own OperationItem in the request.
     */
    public static final FormalOption operationItemNumber =
            new FormalOption("A", "operation item number", String.class, true,
                    null);

    public static final FormalOption orderNumber =
            new FormalOption("AN", "order number", String.class, true, null);

    public static final FormalOption dataFile =
            new FormalOption("D", "data file", String.class, true, null);

    // -----------------------------------------------------------------
    // object constants
    // -----------------------------------------------------------------
    private static final CommonOptions commonOptions =
            CommonOptions.get();

    private static final ErrFileOption errFileOption =
            ErrFileOption.get();

    // -----------------------------------------------------------------
    // singleton pattern
    // -----------------------------------------------------------------
    private static ASRAOptions instance =
            new ASRAOptions();

    // -----------------------------------------------------------------
    // error codes to be used when throwing IllegalArgumentException
    // -----------------------------------------------------------------
    private int AS_INCONSISTENT_SPEC = -111;

    /**
     * These codes travel as the exception message text, so a caller sees the string "-101" or
     * "-111" rather than an int.
     */
    private int AS_ILLEGAL_WMC = -101;

    // -----------------------------------------------------------------
    // hidden constructor
    // -----------------------------------------------------------------
    private ASRAOptions()
    {
        // commonOptions and errFileOption are declared above the static instance, so they are
        // already set when class loading runs this constructor.
        super(new SubOptionDeclaration[] {
                commonOptions,
                errFileOption });
        // Adds the eleven ASRA-specific formal options to those contributed by the two
        // sub-declarations.
        addOption(new FormalOption[] {
                // ASRA-specific options
                asra,
                background,
                wmc,
                model,
                engineCode,
                vin,
                steering,
                productionNumber,
                operationItemNumber,
                orderNumber,
                dataFile
        });
    }

    // -----------------------------------------------------------------
    // static singleton constructor
    // -----------------------------------------------------------------
    public static ASRAOptions get()
    {
        // Every call returns the same instance, which is created while the class loads.
        return instance;
    }

    // -----------------------------------------------------------------
    // implementation methods
    // -----------------------------------------------------------------
    @Override
    public String toXML(OptionSet optset, IListItem[] items)
    {
        // A null result from each lookup is treated as "option not given", and the null checks
        // below decide which checks run and which elements are written.
        ActualOption backgroundOpt =
                optset.getOption(background.getName());
        ActualOption modelOpt =
                optset.getOption(model.getName());
        ActualOption engineCodeOpt =
                optset.getOption(engineCode.getName());
        ActualOption vinOpt =
                optset.getOption(vin.getName());
        ActualOption steeringOpt =
                optset.getOption(steering.getName());
        ActualOption productionNumberOpt =
                optset.getOption(productionNumber.getName());
        ActualOption wmcOpt =
                optset.getOption(wmc.getName());
        ActualOption operationItemNumberOpt =
                optset.getOption(operationItemNumber.getName());
        ActualOption orderNumberOpt =
                optset.getOption(orderNumber.getName());
        ActualOption dataFileOpt =
                optset.getOption(dataFile.getName());

        // reject option combinations which can't be used together
        boolean argsOK = true;
        // Steering and production number each need type/model. For example, "-L1A" without "-T"
        // sets argsOK to false, while "-T202018" alone passes. The outer test only skips this
        // check when none of the three options is present.
        if (modelOpt != null ||
                steeringOpt != null || productionNumberOpt != null) {
            // - production number only in connection with type/model
            if (productionNumberOpt != null && modelOpt == null) {
                argsOK = false;
            }
            // - steering only in connection with type/model
            if (steeringOpt != null && modelOpt == null) {
                argsOK = false;
            }
        }

        // The WMC length is checked before the consistency flag, so input that has both faults
        // reports -101, not -111.
        if ((wmcOpt != null) && (wmcOpt.getValueString().length() != 3)) {
            logger
                    .fatal("WMC is specified, but of illegal length (!= 3).");
            throw new IllegalArgumentException("" + AS_ILLEGAL_WMC);
        }

        if (argsOK == false) {
            throw new IllegalArgumentException("" + AS_INCONSISTENT_SPEC);
        }
        // -------------------
        // make XML (finally)
        // -------------------
        StringBuffer b =
                new StringBuffer("<ewa-net-request>\n");
        // Common option XML comes first inside the request, ahead of the action element.
        b.append(commonOptions.toSubXML(optset));
        b.append("\t<action>\n");
        b.append("\t\t<call_asra background=\"" +
                ((backgroundOpt != null) ? "true" : "false") + "\">\n");
        // - input items
        // - we have to consider the different types of ID: VIN, production
        // number, WMC, steering, Engine code, operation item number,order number
        // - all numbers are assumed to be string literals
        // - WMC: 3 characters exactly
        // - (all others): variable length

        if (vinOpt != null) {
            // VIN takes precedence: when both VIN and model are given, only vin is written and
            // type/model is left out, even though model still satisfied the check above.
            b.append("\t\t\t<vin>" +
                    vinOpt.getXMLValueString() + "</vin>\n");
        }
        else if (modelOpt != null) {
            b.append("\t\t\t<type_baumuster>" +
                    modelOpt.getXMLValueString() + "</type_baumuster>\n");
        }

        // Unlike VIN and model, these elements are independent of one another; each is written
        // whenever its option is present, in this fixed order.
        if (engineCodeOpt != null) {
            b.append("\t\t\t<motor_baumuster>" +
                    engineCodeOpt.getXMLValueString() + "</motor_baumuster>\n");
        }

        if (wmcOpt != null) {
            b.append("\t\t\t<wmc>" +
                    wmcOpt.getXMLValueString() + "</wmc>\n");
        }

        if (steeringOpt != null) {
            b.append("\t\t\t<steering_factory>" +
                    steeringOpt.getXMLValueString() + "</steering_factory>\n");
        }

        if (productionNumberOpt != null) {
            b.append("\t\t\t<production_number>" +
                    productionNumberOpt.getXMLValueString() + "</production_number>\n");
        }

        if (operationItemNumberOpt != null) {
            b.append("\t\t\t<operation_item_number>" +
                    operationItemNumberOpt.getXMLValueString() +
                    "</operation_item_number>\n");
        }

        if (orderNumberOpt != null) {
            b.append("\t\t\t<order_number>" +
                    orderNumberOpt.getXMLValueString() + "</order_number>\n");
        }

        if (dataFileOpt != null) {
            b.append("\t\t\t<data_file>" +
                    dataFileOpt.getXMLValueString() + "</data_file>\n");
        }
        // - operation items
        // - there can be several combined arguments: operation item and order number
        if ((items != null && items.length != 0) ||
                (operationItemNumberOpt != null)) {
            // The wrapper is written when list items exist or the operation option is present. An
            // operation option whose value holds no tokens therefore still produces an empty
            // operation_items element.
            b.append("\t\t\t<operation_items>\n");
            // - we first append all given list items - if applicable
            if (items != null && items.length != 0) {
                // The depth argument 4 is one level deeper than the three-tab wrapper line, so the
                // items nest under it.
                b.append(this.toXML(items, 4));
            }

            // - now we consider the option parameter
            if (operationItemNumberOpt != null) {
                // - we need to parse the comma separated string value of the option and
                // produce operation items out of it
                String operation = null;
                OperationItem operationItem = null;
                // Splitting on commas and trimming turns "00300, 00400" into the items "00300" and
                // "00400". Consecutive commas give no empty item, because StringTokenizer skips
                // empty fields between delimiters.
                StringTokenizer st =
                        new StringTokenizer(
                                operationItemNumberOpt.getValueOrEmptyString(),
                                ",");
                while (st.hasMoreElements()) {
                    operation = st.nextToken();
                    operation = operation.trim();
                    operationItem = new OperationItem(operation);
                    b.append(operationItem.toXML(4));
                }
            }

            b.append("\t\t\t</operation_items>\n");
        }

        // The error-file fragment is appended only when it is non-empty, and it goes inside
        // call_asra after the operation items.
        String errXml = errFileOption.toSubXML(optset);
        if (errXml.length() > 0) {
            b.append("\t\t\t" + errXml);
        }

        b.append("\t\t</call_asra>\n");
        b.append("\t</action>\n");
        b.append("</ewa-net-request>\n");

        return b.toString();
    }

    @Override
    public String toSubXML(OptionSet optset)
    {
        // Contributes no fragment; the complete ASRA request comes only from toXML.
        return "";
    }

    // -----------------------------------------------------------------
    // test method
    // -----------------------------------------------------------------
    public static void main(String[] argv)
    {
        // Builds the option set the same way the launcher does, from split arguments and
        // OptionDeclaration.getDeclarations().
        argv =
                line2Args("-ASRA -WMC WDB -T202018 -L1A -P123456 -A00300 -AN \"0815\" -D \"C:\\temp\\asra.data\\ -err C:\\temp\\errout.txt -applicationWIS-Net -userid jdoe -userdomain localworkshop -userpwd password -triggername sample_pipe_15");
        OptionSet optset =
                new OptionSet(argv, OptionDeclaration
                        .getDeclarations());
        ActualOption errOpt =
                optset.getOption(ErrFileOption.errFile);

        logger.info(optset.toXML(null));

        // When an error file is named, writes one tab-separated line: the current date, the
        // arguments joined by single spaces, and a trailing 0.
        if (errOpt != null) {
            try {
                PrintWriter out =
                        new PrintWriter(new FileOutputStream(errOpt
                                .getValueString()));
                out.write(DateFormat.getDateInstance().format(new Date()) + '\t');
                int l = argv.length;
                for (int i = 0; i < l; i++) {
                    if (i > 0) {
                        out.print(' ');
                    }
                    out.print(argv[i]);
                }
                out.write("\t0");
                out.close();
            }
            catch (Exception ex) {
            }
        }
    }

}
