/*
 * Parses a command-line array against each declaration in list order and keeps the first that
 * recognises every token, has all its mandatory options and passes hasExpectedValuesSet. For the
 * kept declaration it stores the option map, defaults included, and the list of options actually
 * given. Getters read the map by name, and toXML hands this set back to the declaration. When
 * nothing matches, both collections stay null, so getters return null, "" or the caller's default
 * and toXML returns null.
 */
package com.hp.tis.ewo.launcher.options;

import com.hp.tis.ewo.ewanapi.api.listitems.IListItem;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * An OptionSet instance represents a sequence of valid command line arguments.
 */

public class OptionSet {
    private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(OptionSet.class);
	public static final boolean doLog					= false;
	public static final int ARGUMENT_WITHOUT_OPTION    = -1;
	public static final int INVALID_OPTION              = -2;
	/**
	 * Keyed by option name; also holds defaults for optional options that were not given.
	 */
	private Map  optionMap;
	/**
	 * Holds only the options given on the command line; non-null means a declaration was accepted.
	 */
	private List optionList;
	private OptionDeclaration declaration;


	public OptionSet(String[] args, List<OptionDeclaration> optionDeclarations) {
		parseArgumentList(args, optionDeclarations);
	}

	public ActualOption getOption(String name) {
		return (ActualOption)(optionMap != null ? optionMap.get(name) : null);
	}

	public ActualOption getOption(FormalOption opt) {
		return (ActualOption)(optionMap != null ? optionMap.get(opt.getName()) : null);
	}

	public String getValueString(String name) {
		ActualOption opt = getOption(name);
		return opt != null ? opt.getValueString() : null;
	}

	public String getValueOrEmptyString(String name) {
		ActualOption opt = getOption(name);
		return opt != null ? opt.getValueOrEmptyString() : "";
	}

	public String getValueOrDefaultString(String name, String defaultStr) {
		ActualOption opt = getOption(name);
		return opt != null ? opt.getValueOrDefaultString(defaultStr) : defaultStr;
	}

	public boolean isValidOptionSet() {
		return false;
	}

	String getErrorMsg() {
		return null;
	}

	public String toXML(IListItem[] items) {
		if (optionList != null) {
			return declaration.toXML(this, items);
		}
		return null;
	}

	/**
	 * Each declaration starts from scratch, with a new list, no pending option and no error.
	 */
	private void parseArgumentList(String[] args, List<OptionDeclaration> optionDeclarations) {
		String optchars = "-/";
		int numberOfArguments = args.length;
		Iterator<OptionDeclaration> decIt = optionDeclarations.iterator();
		while (decIt.hasNext()) {
			List<ActualOption> actualOption = new ArrayList<ActualOption>();
			OptionDeclaration optionDeclaration = decIt.next();
			FormalOption argOp = null;
			int error = 0;
			for (int i = 0; (i < numberOfArguments) && (error == 0); i++) {
				String arg = args[i];
				// Any token not starting with - or / is taken as the value of the preceding option
				// that awaited one; so is an empty token, e.g. a quoted empty value.
				if (arg.length() == 0 || (optchars.indexOf(arg.charAt(0))) < 0) {
					// A token not starting with - or / with no option waiting for a value ends
					// this declaration with ARGUMENT_WITHOUT_OPTION.
					if (argOp == null) {
						error = ARGUMENT_WITHOUT_OPTION;
						break;
					}
					else {
						actualOption.add(new ActualOption(argOp, arg));
                        // The userpwd value is masked in the log.
                        if (argOp.getName().equalsIgnoreCase("userpwd")){
                            logger.debug(getClass().getName() + ":added " + argOp.getName() + " ******");
                        } else {
                            logger.debug(getClass().getName() + ":added " + argOp.getName() + " " + arg);
                        }
						// Clears the pending option so that a further bare token is an error.
						argOp = null;
					}
				}
				else {
					arg = arg.substring(1); // remove prefix
					// somehow we have to find out, what the biggest prefix is, that is to be converted to
					// option name
					String argumentString = arg;
					// Longest-prefix match: tries the whole token, then drops one trailing
					// character at a time. For "-Sc:\data", "S" is found with "c:\data" as its
					// attached argument.
					while (argumentString.length() > 0) {
						FormalOption fo = optionDeclaration.getOption(argumentString);
						if (fo != null) {
							String optArg = null;
							Class  argType = fo.getArgumentType();
							// Compares references: only on the first pass is argumentString the
							// same object as arg, so the whole token leaves optArg null.
							if (argumentString != arg) optArg = arg.substring(argumentString.length());

							// Accepts a flag with nothing attached, or an argument-taking option
							// with attached text; a flag with attached text, such as "-startx",
							// keeps shrinking and ends as invalid.
							if ((optArg == null && argType == null) || (optArg != null && argType != null)) {
								actualOption.add(new ActualOption(fo, optArg));
				                if (argumentString.equalsIgnoreCase("userpwd")){
                                    logger.debug("Added option:" + argumentString + " ******");
                                } else {
                                    logger.debug("Added option:" + argumentString + " "+ optArg);
                                }
								break;
							}
							else if (optArg == null && argType != null) {
								// "-S" alone leaves S waiting, so the next bare token becomes its
								// value.
								argOp = fo;
								break;
							}
						}
						argumentString = argumentString.substring(0, argumentString.length()-1);
					}
					if (argumentString.length()==0) {
						error = INVALID_OPTION;
					}
				}
			}
			// A declaration that recognised no option at all is not considered.
			if (error == 0 && actualOption.size() > 0) {
				// mandatory option means: OptNeeded mandatory and not configurable by default
				// we run thru actualOption, so no error means all actualOptions have a corresponding formalOption in optionDeclaration
				Iterator<ActualOption> it = actualOption.iterator();
				// A repeated option keeps its last occurrence.
				Map<String, ActualOption> hmap = new Hashtable<String, ActualOption>();
				while (it.hasNext()) {
					ActualOption opt = it.next();
					hmap.put(opt.getName(), opt);
				}
				boolean mandatorySpecified = true;
				Iterator<FormalOption>it2 = optionDeclaration.getOptionIterator();
				while (it2.hasNext()) {
					FormalOption fOpt = it2.next();
					if (hmap.get(fOpt.getName()) != null) continue;
					// A missing mandatory option rejects this declaration.
					if (!fOpt.isOptional()) {
						mandatorySpecified = false;
						break;
					}
					if (fOpt.getDefaultValue() != null) {
						// Defaults go only into the map, not into optionList.
						ActualOption aop = new ActualOption(fOpt, fOpt.getDefaultValue());
						hmap.put(aop.getName(), aop);
					}
				}
				if (mandatorySpecified) {
					optionMap = hmap;
					optionList = actualOption;
					declaration = optionDeclaration;
					// The fields are set first because hasExpectedValuesSet receives this set and
					// can read options through the getters; on rejection they are cleared and the
					// next declaration is tried.
					if (optionDeclaration.hasExpectedValuesSet(this)) {
						break;
					}
					else {
						optionMap = null;
						optionList = null;
						declaration = null;
					}
				}
			}
		}
	}

}
