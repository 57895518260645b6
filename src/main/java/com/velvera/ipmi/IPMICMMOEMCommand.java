/*
 * Wraps an IPMIInterface so subclasses send OEM requests: sendOEMCommand fixes netFn 0x30, passes
 * the command byte and data through, and returns the response bytes after the completion code.
 */
package com.velvera.ipmi;

/**
 * OEM requests (netFn 0x30) to the BMC over its IPMI link.
 */
public class IPMICMMOEMCommand {
	static final int OEM_NETFN = 0x30;

	IPMIInterface ipmiInterface;

	public IPMICMMOEMCommand(IPMIInterface ipmiInterface) {
		this.ipmiInterface = ipmiInterface;
	}

	public IPMIInterface getIPMIInterface() {
		return this.ipmiInterface;
	}

	public void setIPMIInterface(IPMIInterface ipmiInterface) {
		this.ipmiInterface = ipmiInterface;
	}

	byte[] sendOEMCommand(int cmd, int... data) throws IPMIException {
		return this.ipmiInterface.sendRawCommand(OEM_NETFN, cmd, data);
	}
}
