package com.velvera.ipmi;

/**
 * A request to the BMC that failed: no answer, login refused or a completion code other than 0.
 */
public class IPMIException extends Exception {

	public IPMIException(String message) {
		super(message);
	}
}
