package com.velvera.ipmi;

import com.velvera.ipmi.IPMINVMECommand.VPD;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

/**
 * Requests to the in-band agent (TAS) that runs on the server's OS, relayed by the BMC.
 */
public class IPMITASCommand extends IPMICMMOEMCommand {
	static final int TAS = 0xA0;
	static final int REMOVE = 1;
	static final int LOCATE = 2;

	public IPMITASCommand(IPMIInterface ipmiInterface) {
		super(ipmiInterface);
	}

	public boolean checkTASAlive() throws IPMIException {
		return this.sendOEMCommand(TAS, 0)[0] == 1;
	}

	public int getNVMEDeviceCount() throws IPMIException {
		return this.sendOEMCommand(TAS, 1)[0] & 0xff;
	}

	public String getNvmeDeviceName(int index) throws IPMIException {
		return new String(this.sendOEMCommand(TAS, 2, index), StandardCharsets.US_ASCII);
	}

	public int getSmartTotalDataLength(int index) throws IPMIException {
		byte[] data = this.sendOEMCommand(TAS, 3, index);
		return (data[0] & 0xff) | (data[1] & 0xff) << 8;
	}

	/**
	 * @return the reply whole: function, index, offset (2), total length (2), chunk length, text
	 */
	public byte[] getSmartRetunInfo(int index, int offset) throws IPMIException {
		return this.sendOEMCommand(TAS, 4, index, offset, offset >> 8);
	}

	/**
	 * @param text the SMART text, one "Key: value" a line
	 */
	public SmartInfo createSmartStructure(String text) {
		SmartInfo smartInfo = new SmartInfo();
		for (String line : text.split("\n")) {
			String[] pair = line.split(":", 2);
			if (pair.length < 2) {
				continue;
			}
			String value = pair[1].trim();
			switch (pair[0].trim()) {
			case "Name":
				smartInfo.name = value;
				break;
			case "Vendor":
				smartInfo.vendor = value;
				break;
			case "Serial":
				smartInfo.serialNumber = value;
				break;
			case "Capacity":
				smartInfo.capacity = Long.parseLong(value);
				break;
			case "Temperature":
				smartInfo.temperature = Integer.parseInt(value);
				break;
			}
		}
		return smartInfo;
	}

	/**
	 * @return true when the agent's command area is free
	 */
	public boolean isFlagAvailable() throws IPMIException {
		return this.sendOEMCommand(TAS, 5)[0] == 1;
	}

	public void setNvmeRemovebyKey(byte[] key, int number) throws IPMIException {
		this.postCommand(REMOVE, key, number);
	}

	public void setNvmeLocatebyKey(byte[] key, int number) throws IPMIException {
		this.postCommand(LOCATE, key, number);
	}

	void postCommand(int action, byte[] key, int number) throws IPMIException {
		this.sendOEMCommand(TAS, 6, action, number, key[0], key[1], key[2], key[3], key[4], key[5]);
	}

	/**
	 * @return the agent's answer to the posted command, or null while it has not answered
	 */
	public byte[] getCommandResponse() throws IPMIException {
		byte[] response = this.sendOEMCommand(TAS, 7);
		return response.length == 0 ? null : response;
	}

	/**
	 * @return the key that marks this machine's commands: the first 6-byte hardware address
	 *         found, zeros when there is none
	 */
	public static byte[] getModifiedMacAsKey() throws SocketException {
		for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			byte[] mac = networkInterface.getHardwareAddress();
			if (mac != null && mac.length == 6) {
				return mac;
			}
		}
		return new byte[6];
	}

	public static boolean compareKeyFromResponse(byte[] key, byte[] response) {
		return Arrays.equals(key, response);
	}

	/**
	 * One drive's SMART info as the agent reports it.
	 */
	public static class SmartInfo {
		static final String FORMAT_TEMPLATE = " %-10s | %20s | %20s | %15s | %10s\n";

		public String name;
		public String vendor;
		public String serialNumber;
		/** in KiB */
		public long capacity;
		/** in Celsius */
		public int temperature;
		public VPD vpd;

		public String toFormatedHeader() {
			StringBuffer header = new StringBuffer();
			header.append(String.format(FORMAT_TEMPLATE, "Name", "Vendor", "Serial", "Capacity", "IB Temp."));
			header.append(String.format(FORMAT_TEMPLATE, "----", "------", "------", "--------", "--------"));
			return header.toString();
		}

		public String toFormatedString() {
			return String.format(FORMAT_TEMPLATE, this.name, this.vendor, this.serialNumber,
					ByteUtility.readableFileSize(this.capacity * 1024), this.temperature);
		}
	}
}
