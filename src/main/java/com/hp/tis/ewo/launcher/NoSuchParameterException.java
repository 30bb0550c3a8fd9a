/*
 * Checked exception that takes an optional message and adds no state or behaviour of its own.
 */
package com.hp.tis.ewo.launcher;

public class NoSuchParameterException extends Exception {

	public NoSuchParameterException() {
	}

	public NoSuchParameterException(String message) {
		super(message);
	}
}
