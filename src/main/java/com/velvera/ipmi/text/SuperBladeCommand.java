package com.velvera.ipmi.text;

import com.velvera.ipmi.IPMICMMOEMCommand;

/**
 * A text command: the words after its name come in parameters (null when there are none), and
 * it leaves its exit status in statusCode.
 */
public abstract class SuperBladeCommand {
	public String[] parameters;
	public int statusCode;
	public IPMICMMOEMCommand ipmiCMMOEMCommand;

	/**
	 * @return false to end the command without running it
	 */
	public boolean preValidate() {
		return true;
	}

	public abstract void runCommand() throws Exception;
}
