/*
 * Removes an NVMe device in band by name through the TAS command area and can then eject it out of
 * band with setLocate mode 2. preValidate turns a two-parameter call into either numeric aoc/slot
 * fields or a name plus option. runCommand dispatches on the parameter count. In the name forms,
 * setAOCandSlotBySerial runs before eject because it fills the aoc and slot fields that eject
 * sends.
 */
package com.velvera.ipmi.text;

import com.velvera.ipmi.IPMIException;
import com.velvera.ipmi.IPMINVMECommand;
import com.velvera.ipmi.IPMINVMECommand.NVMEAOCInfo;
import com.velvera.ipmi.IPMINVMECommand.VPD;
import com.velvera.ipmi.IPMITASCommand;
import com.velvera.ipmi.IPMITASCommand.SmartInfo;

import java.util.ArrayList;

public class NVMEIBRemoveCommand extends SuperBladeCommand {
	
	/**
	 * Set by preValidate when the first of two parameters parses as a byte; true means the
	 * out-of-band aoc/slot form.
	 */
	boolean isOOB = false;
	/**
	 * Meaningful only in the name-plus-option form; 0 means remove then eject.
	 */
	int option;
	byte aoc;
	byte slot;
	
	@Override
	public boolean  preValidate(){
		// Null or any count other than two passes untouched, and runCommand prints usage or takes
		// the one-name path.
		if (this.parameters == null || this.parameters.length!=2){
            return true;
        }
		
		this.aoc = 0;
		this.slot = 0;
	
		// a numeric first parameter selects the out-of-band <aoc> <slot> form
		try {
           	// For example, "1 3" gives aoc 1, slot 3 and isOOB true. "nvme1 0" fails here, so
           	// isOOB is false and 0 becomes the option. A number outside -128..127 also fails and
           	// is treated as a name.
           	this.aoc = Byte.parseByte(this.parameters[0], 10);
           	this.isOOB = true;
        } catch (NumberFormatException e) {
        		this.isOOB = false;
        }
		
		try {
			if(this.isOOB){
				this.slot = Byte.parseByte(this.parameters[1], 10);
			}else{
				// A non-numeric second parameter fails in either form, ending with status 147 and
				// a false return.
				this.option = Byte.parseByte(this.parameters[1], 10);
			}
        } catch (NumberFormatException e) {
        		MOut.G(this).println(e.getMessage());
        		this.statusCode = 147;
        		return false;
        }
	    return true;
	}
	
	
	
	
	
	@Override
	public void runCommand() throws Exception {
		
		 IPMITASCommand ipmiTasCommand = new IPMITASCommand(null);
		 ipmiTasCommand.setIPMIInterface(this.ipmiCMMOEMCommand.getIPMIInterface());
		 
		 IPMINVMECommand ipmiNVMECommand = new IPMINVMECommand(null);
		 ipmiNVMECommand.setIPMIInterface(this.ipmiCMMOEMCommand.getIPMIInterface());
		 
		/**
		 * Usage: nvme remove <HDD name> [option] or nvme remove <aoc> <slot>
		 * Check the flag first, then send the in band remove and, if requested, the OOB eject
		 */
		if (this.parameters == null){
			this.printUsage();
			this.statusCode = 0;
			return;
		} 

		if (this.parameters.length!=1 && this.parameters.length!=2){
			this.printUsage();
			this.statusCode = 0;
			return;
		} 

		boolean setOOBSlot;
		
		if(this.parameters.length == 1){
			// The lookup must run before remove so that aoc and slot are already set when the
			// eject follows. It returns false when no name or no VPD matches.
			setOOBSlot = setAOCandSlotBySerial(ipmiNVMECommand, ipmiTasCommand);
			// A busy TAS command area aborts before the remove request is sent.
			if(!ipmiTasCommand.isFlagAvailable()){
				MOut.G(this).println("TAS command area has been occupied, please resend the command latter.");	
				this.statusCode = 0;
				return;
			}
			
			if(remove(ipmiTasCommand)){
				// send oob
				if(setOOBSlot){
					MOut.G().println("Waiting for 10 secs to remove device.......");
					// The 10-second pause gives the in-band remove time to finish before the
					// out-of-band eject.
					Thread.sleep(10000);
					eject(ipmiNVMECommand);
				}else{
					MOut.G().println("OOB eject fail due to serial number missmatch");
				}
			}
			
		}else if (this.parameters.length == 2){
			if(this.isOOB){
				eject(ipmiNVMECommand);
			}else{
				// Option 0 repeats the single-name path exactly.
				if(this.option==0){ //eject
					setOOBSlot = setAOCandSlotBySerial(ipmiNVMECommand, ipmiTasCommand);
					if(!ipmiTasCommand.isFlagAvailable()){
						MOut.G(this).println("TAS command area has been occupied, please resend the command later.");	
						this.statusCode = 0;
						return;
					}
					if(remove(ipmiTasCommand)){
						// send oob
						if(setOOBSlot){
							MOut.G().println("Waiting for 10 secs to remove device.......");
							Thread.sleep(10000);
							eject(ipmiNVMECommand);
						}else{
							MOut.G().println("OOB eject fail due to serial number missmatch");
						}
					}
				}else{ //not eject
					if(!ipmiTasCommand.isFlagAvailable()){
						MOut.G(this).println("TAS command area has been occupied, please resend the command latter.");	
						this.statusCode = 0;
						return;
					}
					// Any non-zero option removes only; its result is not checked and no eject
					// follows.
					remove(ipmiTasCommand);	
				}
			}
		}
	}
	
	
	
	
	
	
	/**
	 * Sends the in-band remove for the named device, keyed by the modified MAC, and returns true
	 * only when the response echoes that key. A timeout or a mismatched key sets status 149. An
	 * unknown name returns false and leaves the status unchanged.
	 */
	public boolean remove(IPMITASCommand ipmiTasCommand) throws Exception{
		if(!ipmiTasCommand.checkTASAlive()){
			this.statusCode = 0;
			return false;
		}
		
		int deviceCount = ipmiTasCommand.getNVMEDeviceCount();
		byte[] key = IPMITASCommand.getModifiedMacAsKey();
		// device number is taken from the trailing one or two digits of the name
		int number;
		// The device number comes from the name's last two characters if the second-last is a
		// digit, otherwise from the last one: "nvme12" gives 12 and "nvme3" gives 3.
		if(this.parameters[0].charAt(this.parameters[0].length()-2) >='0' && this.parameters[0].charAt(this.parameters[0].length()-2) <='9'){
			number = Integer.parseInt(this.parameters[0].substring(this.parameters[0].length() - 2));
		}else{
			number = Integer.parseInt(this.parameters[0].substring(this.parameters[0].length() - 1));
		}
		for(int i =0; i< deviceCount; i++){
			if(this.parameters[0].equalsIgnoreCase(ipmiTasCommand.getNvmeDeviceName(i))){
					MOut.G().println("Sending in band remove command...");
					ipmiTasCommand.setNvmeRemovebyKey(key, number);
					int j=0;
					byte[] response;
					// The loop polls at most 10 times with a one-second sleep after each empty
					// reply, so it waits about 10 seconds at most.
					do{
						if((response = ipmiTasCommand.getCommandResponse())!=null){
							break;
						}
						j++;
						Thread.sleep(1000);
					}while(j<10);
					if(response==null){
						MOut.G(this).println("Command timeOut, please try again.");
						this.statusCode = 149;
						return false;
					}
					
					if(IPMITASCommand.compareKeyFromResponse(key,response)){
						MOut.G(this).println("Done");
						this.statusCode = 0;
					}else{
						MOut.G(this).println("Command fail, please try again.");
						this.statusCode = 149;
						return false;
					}	
					return true;
			}
		}
		MOut.G().print("Can't find device name.");
		return false;
	}
	
	/**
	 * The AOC list is read only to check that out-of-band NVMe data exists; a null list sets
	 * status 153. Otherwise mode 2 is sent for the current aoc and slot fields.
	 */
	public void eject(IPMINVMECommand ipmiNVMECommand) throws IPMIException{
		ArrayList<NVMEAOCInfo> nvmeAOCInfos = ipmiNVMECommand.getAll();
		if(nvmeAOCInfos == null){
			this.statusCode = 153;
    	    MOut.G(this).println("No NVME info");
			return;		
		}
		System.out.println("Sending OOB eject command...");
		ipmiNVMECommand.setLocate(this.aoc, this.slot, (byte) 2);
		MOut.G(this).println("Done");
		this.statusCode = 0;
	}
	
	public void printUsage(){
		
		MOut.G(this).println("Usage1: nvme remove <HDD name> [option]");
		MOut.G(this).println("        option 0: Do eject after remove (Default)");
		MOut.G(this).println("        option 1: Do not eject after remove");
		MOut.G(this).println("Usage2: nvme remove <aoc> <slot>");
	}
	
	
	/**
	 * Finds the named device, rebuilds its SmartInfo with the same chunked read as the list
	 * command, and copies the matching VPD's position and slot into aoc and slot. It returns false
	 * for an unknown name, a null AOC list or no serial match.
	 */
	public boolean setAOCandSlotBySerial(IPMINVMECommand ipmiNVMECommand, IPMITASCommand ipmiTasCommand) 
			throws IPMIException{

		ArrayList<NVMEAOCInfo> nvmeAOCInfos = ipmiNVMECommand.getAll();
		int deviceCount = ipmiTasCommand.getNVMEDeviceCount();
		String result = new String();
		VPD vpd;
		SmartInfo smartStructure;
		for(int i=0; i < deviceCount;i ++){
			if(this.parameters[0].equalsIgnoreCase(ipmiTasCommand.getNvmeDeviceName(i))){
				int offset = 0;
		        int lengthCount = 0;
		        int currentLength = 0;
		        int TotalLength = ipmiTasCommand.getSmartTotalDataLength(i);
		        do{
		        		byte[] data = ipmiTasCommand.getSmartRetunInfo(i, offset);
		            currentLength = data[6];
		            byte[] smartInfo = new byte[currentLength];
		            System.arraycopy(data, 7, smartInfo, 0, currentLength); 
		        		lengthCount = lengthCount + currentLength;
		            offset = offset + 32; 
		            result += new String(smartInfo);
		        }while(lengthCount < TotalLength);
		        smartStructure = ipmiTasCommand.createSmartStructure(result);
		        result = "";
				vpd = null;
			    for(int j=0; nvmeAOCInfos != null && j< nvmeAOCInfos.size(); j++){
				    	vpd = nvmeAOCInfos.get(j).getMatchVPD(smartStructure.serialNumber);
				    	if(vpd!=null){
				    		// The AOC number is the list index of the matching entry, narrowed to
				    		// a byte.
				    		this.aoc = (byte)j;
				    		this.slot = vpd.getSlot();
				    		break;
				    	}
			    }
			    if(vpd == null){
			    		return false;
			    }
				return true;
			}
		}
		return false;
	}
}
