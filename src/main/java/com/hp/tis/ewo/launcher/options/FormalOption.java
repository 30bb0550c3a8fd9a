/*
 * Describes one declared option: its name, the argument name shown by usage(), the argument type
 * (null for a flag, else String or int), whether it may be left out, and a default value. Equality
 * and hash code use only the name, so options with the same name replace each other in maps.
 * OptionSet uses the argument type to decide whether text belongs to the option, and uses
 * isOptional and getDefaultValue to reject a declaration or fill in defaults.
 */
package com.hp.tis.ewo.launcher.options;

/*
 * A FormalOption represents one option of an OptionDeclaration.
 * An option's two most important features are its name and its argument name,
 * both strings. Both are optional.
 */

public class FormalOption {
	private String name;
	private String defaultValue;
	private String argumentName;
	private Class  argumentType;
	private boolean optional;

	public FormalOption(String name, String argumentName, Class argumentType, boolean optional, String defaultValue, FormalOption[] onlyValidWith) {
		// Only null, String.class and the primitive int.class pass; Integer.class is rejected.
		if (argumentType != null && argumentType != String.class && argumentType != int.class) {
			throw new IllegalArgumentException("argument type " + argumentType.getName() + " not supported by FormalOption");
		}
		this.name = name;
		this.argumentName = argumentName;
		this.argumentType = argumentType;
		this.optional = optional;
		this.defaultValue = defaultValue;
	}

	public FormalOption(String name, String argumentName, Class argumentType, boolean optional, String defaultValue, FormalOption onlyValidWith) {
		// A single option becomes a one-element array, so a null argument gives {null} rather than
		// null.
		this(name, argumentName, argumentType, optional, defaultValue, new FormalOption[]{onlyValidWith});
	}

	public FormalOption(String name, String argumentName, Class argumentType, boolean optional, String defaultValue) {
		this(name, argumentName, argumentType, optional, defaultValue, (FormalOption[])null);
	}

	public FormalOption(String name) {
		this(name, null, null, false, null, (FormalOption[])null);
	}

	/**
	 * The name is the option's identity; a null name makes equals and hashCode throw
	 * NullPointerException.
	 */
	public boolean equals(Object o) { return (o instanceof FormalOption) ? name.equals(((FormalOption)o).name) : false; }
	public int     hashCode() { return name.hashCode(); }
	public String getName() { return name; }
	public String getArgumentName() { return argumentName; }
	public Class  getArgumentType() { return argumentType; }
	public boolean isOptional() { return optional; }
	public String getDefaultValue() { return defaultValue; }


	/**
	 * "42" becomes Integer 42 for an int option; for a flag, with null type, the result is null.
	 */
	public Object convertArgument(String argStr) {
		if (argumentType == String.class) {
			return argStr;
		}
		else if (argumentType == int.class) {
			try {
				// Non-numeric or null text throws NumberFormatException, which is caught below, so
				// "4x" converts to null.
				return new Integer(argStr);
			}
			catch (Exception ex) {
				return null;
			}
		}
		else {
			return null;
		}
	}



}
