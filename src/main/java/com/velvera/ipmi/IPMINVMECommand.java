package com.velvera.ipmi;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Out-of-band requests about the NVMe add-on cards (AOC) and their slots.
 */
public class IPMINVMECommand extends IPMICMMOEMCommand {
	static final int NVME = 0xA1;

	public IPMINVMECommand(IPMIInterface ipmiInterface) {
		super(ipmiInterface);
	}

	/**
	 * @return one record a AOC in the BMC's order, null when the BMC reports none
	 */
	public ArrayList<NVMEAOCInfo> getAll() throws IPMIException {
		int aocCount = this.sendOEMCommand(NVME, 0)[0] & 0xff;
		if (aocCount == 0) {
			return null;
		}
		ArrayList<NVMEAOCInfo> nvmeAOCInfos = new ArrayList<NVMEAOCInfo>();
		for (int aoc = 0; aoc < aocCount; aoc++) {
			NVMEAOCInfo nvmeAOCInfo = new NVMEAOCInfo();
			int slotCount = this.sendOEMCommand(NVME, 1, aoc)[0] & 0xff;
			for (int slot = 0; slot < slotCount; slot++) {
				nvmeAOCInfo.vpds.add(new VPD(this.sendOEMCommand(NVME, 2, aoc, slot)));
			}
			nvmeAOCInfos.add(nvmeAOCInfo);
		}
		return nvmeAOCInfos;
	}

	public boolean isEjected(byte aoc, byte slot) throws IPMIException {
		return this.sendOEMCommand(NVME, 2, aoc, slot)[2] == 1;
	}

	/**
	 * @param value 0 turns locate on, 2 ejects the slot's drive, 3 inserts it
	 */
	public void setLocate(byte aoc, byte slot, byte value) throws IPMIException {
		this.sendOEMCommand(NVME, 3, aoc, slot, value);
	}

	public static class NVMEAOCInfo {
		ArrayList<VPD> vpds = new ArrayList<VPD>();

		/**
		 * @return the record of the slot that holds the drive with this serial, or null
		 */
		public VPD getMatchVPD(String serialNumber) {
			for (VPD vpd : this.vpds) {
				if (vpd.serialNumber.equals(serialNumber)) {
					return vpd;
				}
			}
			return null;
		}

		public boolean isMatchSerialNumber(String serialNumber) {
			return this.getMatchVPD(serialNumber) != null;
		}
	}

	/**
	 * A slot's record: slot, located, ejected, then the drive's serial.
	 */
	public static class VPD {
		byte slot;
		boolean located;
		String serialNumber;

		VPD(byte[] data) {
			this.slot = data[0];
			this.located = data[1] == 1;
			this.serialNumber = new String(Arrays.copyOfRange(data, 3, data.length), StandardCharsets.US_ASCII);
		}

		public byte getSlot() {
			return this.slot;
		}

		public boolean isLocated() {
			return this.located;
		}
	}
}
