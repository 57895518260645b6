/*
 * Locates an NVMe device in one of two ways. By name, it sends a TAS locate keyed by the modified
 * MAC, but only after the device's SMART serial is found in the out-of-band AOC info. By aoc and
 * slot, it sends setLocate with mode 0. preValidate parses aoc and slot only when exactly two
 * parameters are given. runCommand picks the path by parameter count and prints usage for none or
 * more than two.
 */
package com.velvera.ipmi.text;

import com.velvera.ipmi.IPMINVMECommand;
import com.velvera.ipmi.IPMINVMECommand.NVMEAOCInfo;
import com.velvera.ipmi.IPMITASCommand;
import com.velvera.ipmi.IPMITASCommand.SmartInfo;

import java.util.ArrayList;

/**
 * nvme locate <HDD name>
 * nvme locate <aoc> <slot>
 *
 */
public class NVMELocateSSDCommand extends SuperBladeCommand {
	
	byte aoc;
	byte slot;

	@Override
	public boolean  preValidate(){
		// Other counts pass, leaving aoc and slot unset, since only the two-parameter path uses
		// them.
		if (this.parameters == null || this.parameters.length!=2){
			return true;
		}
		
		this.aoc = 0;
		this.slot = 0;
		// Both values are decimal bytes; for example, "1 x" fails on the slot with status 147.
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
		SmartInfo smartInfo;
		IPMITASCommand ipmiTasCommand = new IPMITASCommand(null);
        IPMINVMECommand ipmiNVMECommand = new IPMINVMECommand(null);
        ipmiNVMECommand.setIPMIInterface(this.ipmiCMMOEMCommand.getIPMIInterface());
        ipmiTasCommand.setIPMIInterface(this.ipmiCMMOEMCommand.getIPMIInterface());
        if (this.parameters == null) {
            this.printUsage();
            this.statusCode = 0;
            return;
        }
        
        if(this.parameters.length == 1){
        		//Smart info, compare oob slot info with serial
        		String result = new String();
        		if(!ipmiTasCommand.checkTASAlive()){
        			this.statusCode = 0;
        			return;
        		}
        		
                int deviceCount = ipmiTasCommand.getNVMEDeviceCount();
                byte[] key = IPMITASCommand.getModifiedMacAsKey();
                
                
                // device number is taken from the trailing one or two digits of the name
                int number;
                // The device number comes from the trailing one or two digits, as in the remove
                // command: "nvme12" gives 12 and "nvme3" gives 3.
                if(this.parameters[0].charAt(this.parameters[0].length()-2) >='0' && this.parameters[0].charAt(this.parameters[0].length()-2) <='9'){
                	number = Integer.parseInt(this.parameters[0].substring(this.parameters[0].length() - 2));
                }else{
                	number = Integer.parseInt(this.parameters[0].substring(this.parameters[0].length() - 1));
                }
                
                // The busy check runs before the device lookup, so a busy area aborts even for an
                // unknown name.
                if(!ipmiTasCommand.isFlagAvailable()){
                	MOut.G(this).println("TAS command area has been occupied, please resend the command later.");
        			this.statusCode = 0;
        			return;
                }
                
                for(int i =0; i< deviceCount; i++){
                	if(this.parameters[0].equalsIgnoreCase(ipmiTasCommand.getNvmeDeviceName(i))){
            			
                		//get smartInfo
            			int offset = 0;
                		int lengthCount = 0;
                		int currentLength = 0;
                		int TotalLength = ipmiTasCommand.getSmartTotalDataLength(i);
                		// Same chunked SMART read: length at byte 6, data from byte 7, offset
                		// stepping by 32.
                		do{
                			byte[] data = ipmiTasCommand.getSmartRetunInfo(i, offset);
                			currentLength = data[6];
                			byte[] smartChunk = new byte[currentLength];
                			System.arraycopy(data, 7, smartChunk, 0, currentLength);
                    		lengthCount = lengthCount + currentLength; 
                    		offset = offset + 32; 
                    		result += new String(smartChunk);
                    	}while(lengthCount < TotalLength);
                		smartInfo = ipmiTasCommand.createSmartStructure(result);
        	        
                		//compare serial number of smart response with oob info
                		boolean isMatchOOBSerial = false;
                		// Unlike the list command, a missing AOC list is an error here (status
                		// 153), and no locate is sent.
                		ArrayList<NVMEAOCInfo> nvmeAOCInfos = ipmiNVMECommand.getAll();
                		if(nvmeAOCInfos == null){
                			this.statusCode = 153;
                			MOut.G(this).println("No NVME info");
                			return;
                		}
                		// Only a yes/no serial match is needed here, so no VPD is kept.
                		for(int j=0; j< nvmeAOCInfos.size(); j++){
                			if(nvmeAOCInfos.get(j).isMatchSerialNumber(smartInfo.serialNumber)){
                				isMatchOOBSerial  = true;
                				break;
                        	}
                		}
            	
                		if(isMatchOOBSerial){
                			ipmiTasCommand.setNvmeLocatebyKey(key, number);
                			int j =0;
                			byte[] response;
                			// The loop polls up to 10 times with one-second sleeps. A null reply
                			// means timeout (status 149), and a reply without the same key means
                			// failure (status 149).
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
    							return;
    						}
    					
                			if(IPMITASCommand.compareKeyFromResponse(key,response)){
                				MOut.G(this).println("Done");
                				this.statusCode = 0;
                			}else{
                				MOut.G(this).println("Command fail, please try again.");
                				this.statusCode = 149;
                			}
    						return;
                		}else{
                			// A serial that is absent from the out-of-band info blocks the locate
                			// but still leaves status 0.
                			MOut.G().println("In band locate/stopLocate function fail due to serial number missmatch");
                			this.statusCode = 0;
                			return;
                		}
                		
        			}
                }
                // Reached only when no device name matched; status stays 0.
                MOut.G().print("Can't find device name.");
                this.statusCode = 0;
                
                
           
            
        }else if (this.parameters.length == 2){
            ArrayList<NVMEAOCInfo> nvmeAOCInfos = ipmiNVMECommand.getAll();
            if(nvmeAOCInfos == null){
    			this.statusCode = 153;
        	    MOut.G(this).println("No NVME info");
    			return;
    		
    		}

            // Mode 0 uses the aoc and slot that preValidate parsed.
            ipmiNVMECommand.setLocate(this.aoc, this.slot, (byte) 0);
            MOut.G(this).println("Done");
    		this.statusCode = 0;

        }else{

	        	this.printUsage();
	        	this.statusCode = 0;
        }
	}
	
	public void printUsage(){
		MOut.G(this).println("Usage1: nvme locate <HDD name>");
		MOut.G(this).println("Usage2: nvme locate <aoc> <slot>");
	}
}
