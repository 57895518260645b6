/*
 * Prints SMART details for every in-band NVMe device, or only for the one named. SMART text for
 * all devices is read and parsed first, even when just one is requested. Each device prints
 * through SmartInfo's own header and row formatting. The status is 0 on every path that finishes.
 */
package com.velvera.ipmi.text;

import com.velvera.ipmi.IPMITASCommand;
import com.velvera.ipmi.IPMITASCommand.SmartInfo;

/**
 * @see IPMITASCommand
 * nvmeIB smartInfo [HDD Name]
 *
 */
public class NVMEIBSmartInfoCommand extends SuperBladeCommand {

	@Override
	public void runCommand() throws Exception {
		IPMITASCommand ipmiTasCommand = new IPMITASCommand(null);
        ipmiTasCommand.setIPMIInterface(this.ipmiCMMOEMCommand.getIPMIInterface());
        if(!ipmiTasCommand.checkTASAlive()){
        	this.statusCode = 0;
            return;
        }
        
        int deviceCount = ipmiTasCommand.getNVMEDeviceCount();
        if (deviceCount == 0) {
            MOut.G().println("No NVME devices.");
            this.statusCode = 0;
            return;
        }
        
        
        
        String result = new String();
        
        SmartInfo smartStructure[] = new SmartInfo[deviceCount];
        // Each device's text is read with the same protocol: length at byte 6, data from byte 7,
        // offset stepping by 32 until the total is reached.
        for(int i=0; i < deviceCount;i ++){
        	 int offset = 0;
             int lengthCount = 0;
             int currentLength = 0;
             int TotalLength = ipmiTasCommand.getSmartTotalDataLength(i); // NVMEDeviceIndex
             do{
            	 		byte[] data = ipmiTasCommand.getSmartRetunInfo(i, offset); // NVMEDeviceIndex
                 currentLength = data[6];
                 byte[] smartInfo = new byte[currentLength];
                 System.arraycopy(data, 7, smartInfo, 0, currentLength); 
            	 	 lengthCount = lengthCount + currentLength;
                 offset = offset + 32; 
                 result += new String(smartInfo);
             }while(lengthCount < TotalLength);
             smartStructure[i] = ipmiTasCommand.createSmartStructure(result);
             result = "";
        }
        
        if(this.parameters == null){
            
        	// With no parameters, every device is printed with its own header.
        	for (int i=0; i < deviceCount ; i++ ){
        		MOut.G(this).println(smartStructure[i].toFormatedHeader()+smartStructure[i].toFormatedString());
        	}
        }else if(this.parameters != null && this.parameters.length == 1){
        	// The name match ignores case, and the first match prints and returns.
        	for (int i=0; i < deviceCount ; i++ ){
        		if(this.parameters[0].equalsIgnoreCase(ipmiTasCommand.getNvmeDeviceName(i))){
        			MOut.G(this).println(smartStructure[i].toFormatedHeader()+smartStructure[i].toFormatedString());
        			this.statusCode = 0;
        			return;
        		}
            }
        	MOut.G().println("Can't find device name.");
        }else{
        		// Two or more parameters only print usage.
        		MOut.G(this).println("Usage: nvmeIB smartInfo [HDD Name]");
        }
        this.statusCode = 0;
	}
}
