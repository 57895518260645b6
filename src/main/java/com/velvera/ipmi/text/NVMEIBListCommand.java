/*
 * Prints a table of the NVMe devices that the TAS side reports in band, one row per device: name,
 * vendor, capacity, in-band temperature and locate state. runCommand first checks that TAS is
 * alive and reads the device count. It then reads each device's SMART text in chunks and turns it
 * into a SmartInfo. Next it attaches the VPD from the out-of-band AOC list whose serial matches.
 * The TAS and NVMe command objects both reuse the CMM command's IPMI interface, and
 * toFormatedHeader and toFormatedString share one column template so header and rows line up.
 */
package com.velvera.ipmi.text;

import com.velvera.ipmi.ByteUtility;
import com.velvera.ipmi.IPMINVMECommand;
import com.velvera.ipmi.IPMINVMECommand.NVMEAOCInfo;
import com.velvera.ipmi.IPMINVMECommand.VPD;
import com.velvera.ipmi.IPMITASCommand;
import com.velvera.ipmi.IPMITASCommand.SmartInfo;

import java.util.ArrayList;

/**
 * Lists the in-band NVMe devices together with their locate state.
 */
public class NVMEIBListCommand extends SuperBladeCommand {

	@Override
	public void runCommand() throws Exception {
		IPMITASCommand ipmiTasCommand = new IPMITASCommand(null);
        IPMINVMECommand ipmiNVMECommand = new IPMINVMECommand(null);
        ipmiNVMECommand.setIPMIInterface(this.ipmiCMMOEMCommand.getIPMIInterface());
        ipmiTasCommand.setIPMIInterface(this.ipmiCMMOEMCommand.getIPMIInterface());
        // When TAS is not alive the command ends with status 0 and prints nothing itself.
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
        SmartInfo smartStructure[] = new SmartInfo[deviceCount];
        String result = new String();
        // check OOB NVME info
    	ArrayList<NVMEAOCInfo> nvmeAOCInfos = ipmiNVMECommand.getAll();
        for(int i=0; i < deviceCount;i ++){
        	 int offset = 0;
             int lengthCount = 0;
             int currentLength = 0;
             int TotalLength = ipmiTasCommand.getSmartTotalDataLength(i); // NVMEDeviceIndex
             // Each response holds the chunk length at byte 6 and the text from byte 7. The
             // request offset steps by 32 whatever the chunk length, and the loop stops once the
             // summed lengths reach the total. For example, with a total of 70 and chunks of 25,
             // 25 and 20, the offsets are 0, 32 and 64, and lengthCount goes 25, 50, 70. Being a
             // do-while, it always sends at least one request.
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
             // Clearing the buffer keeps one device's text out of the next device's SmartInfo.
             result = "";
             VPD vpd = null;
             // The first AOC whose VPD matches the serial wins. If none matches, or the BMC reports
             // no AOCs, vpd stays null and the row shows "unknown".
             for(int j=0; nvmeAOCInfos != null && j< nvmeAOCInfos.size(); j++){
        	    	vpd = nvmeAOCInfos.get(j).getMatchVPD(smartStructure[i].serialNumber);
        	    	if(vpd!=null){
        	    		break;
        	    	}
             }
             smartStructure[i].vpd = vpd;
        }
       
        MOut.G(this).print(this.toFormatedHeader());
        for(int i=0; i < deviceCount;i ++){
        		MOut.G(this).print(this.toFormatedString(smartStructure[i]));
        }
       
		this.statusCode = 0;
	}

	/**
	 * @return the table header for the device list
	 */
	public String toFormatedHeader(){
		String formatTemplate = " %-10s | %20s | %15s | %10s | %8s\n";
		StringBuffer header = new StringBuffer();
		header.append(String.format(formatTemplate, "Name", "Vendor", "Capacity", "IB Temp.", "Locate"));
		header.append(String.format(formatTemplate, "----", "------", "--------", "--------", "------"));
		return header.toString();	
	}
	
	/**
	 * @return one table row for the given device
	 */
	public String toFormatedString(SmartInfo smartInfo){
		// This template must stay identical to the header's, or the columns drift apart.
		String formatTemplate = " %-10s | %20s | %15s | %10s | %8s\n";
		StringBuffer fStr = new StringBuffer();
		String isLocate = new String();
		// With no matching VPD the locate state cannot be known, so the row shows "unknown" rather
		// than No.
		if(smartInfo.vpd == null){
			isLocate = "unknown"; 
		}else{
			if(smartInfo.vpd.isLocated()){
				isLocate = "Yes";
			}else{
				isLocate = "No";
			}
		}
		fStr.append(
				String.format(formatTemplate, 
						smartInfo.name, 
						smartInfo.vendor, 
						ByteUtility.readableFileSize(smartInfo.capacity*1024), 
						smartInfo.temperature,
						isLocate
		));

		return fStr.toString();
	}
}
