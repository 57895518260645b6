/*
 * Re-inserts an ejected NVMe device out of band by AOC and slot, using setLocate mode 3.
 * preValidate needs at least two parameters, ignores any extras and parses both as decimal bytes,
 * setting status 147 on any failure. runCommand checks the ejected state and the AOC list before
 * sending the insert.
 */
package com.velvera.ipmi.text;

import com.velvera.ipmi.IPMINVMECommand;
import com.velvera.ipmi.IPMINVMECommand.NVMEAOCInfo;

import java.util.ArrayList;

/**
 * nvme insert <aoc> <slot>
 *
 */
public class NVMEInsertSSDCommand extends SuperBladeCommand {
	byte aoc;
	byte slot;
	
	@Override
	public boolean  preValidate(){
		this.aoc = 0;
		this.slot = 0;
		if (this.parameters == null || this.parameters.length < 2){
			MOut.G(this).println("Usage: nvme insert <aoc> <slot>");
			this.statusCode = 147;
			return false;
		}

		try {
           	this.aoc = Byte.parseByte(this.parameters[0], 10);
        } catch (NumberFormatException e) {
        		MOut.G(this).println(e.getMessage());
        		this.statusCode = 147;
        		return false;
        }
		
		try {
           	this.slot = Byte.parseByte(this.parameters[1], 10);
        } catch (NumberFormatException e) {
        		MOut.G(this).println(e.getMessage());
        		this.statusCode = 147;
        		return false;
        }
	    return true;
	}
	
	@Override
	public void runCommand() throws Exception {
		IPMINVMECommand ipmiNVMECommand = new IPMINVMECommand(null);
        ipmiNVMECommand.setIPMIInterface(this.ipmiCMMOEMCommand.getIPMIInterface());
		
		// A device that is not ejected is reported and the command returns without setting a
		// status.
		if (!ipmiNVMECommand.isEjected(this.aoc, this.slot)){
			MOut.G(this).println("This device has been inserted already");
			return;
		}
		
        ArrayList<NVMEAOCInfo> nvmeAOCInfos = ipmiNVMECommand.getAll();
        // Without out-of-band NVMe info the command stops with status 153 before sending anything.
        if(nvmeAOCInfos == null){
			this.statusCode = 153;
    	    MOut.G(this).println("No NVME info");
			return;
		
		}

		ipmiNVMECommand.setLocate(this.aoc, this.slot, (byte) 3);
		MOut.G(this).println("Done");
		this.statusCode = 0;
	}
}
