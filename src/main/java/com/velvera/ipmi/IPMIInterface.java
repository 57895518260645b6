package com.velvera.ipmi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The IPMI-over-LAN link to the BMC. Each request is handed to ipmitool, which does the RMCP+
 * login; the password goes in its environment, never on its command line.
 */
public class IPMIInterface {
	String host;
	String user;
	String password;

	public IPMIInterface(String host, String user, String password) {
		this.host = host;
		this.user = user;
		this.password = password;
	}

	/**
	 * @return the response data after the completion code
	 * @throws IPMIException with ipmitool's message when the request fails
	 */
	public byte[] sendRawCommand(int netFn, int cmd, int... data) throws IPMIException {
		List<String> command = new ArrayList<>(List.of("ipmitool", "-I", "lanplus", "-H", this.host, "-U", this.user, "-E", "raw",
				String.format("0x%02x", netFn), String.format("0x%02x", cmd)));
		for (int b : data) {
			command.add(String.format("0x%02x", b & 0xff));
		}
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.environment().put("IPMI_PASSWORD", this.password);
		String out;
		String err;
		try {
			Process process = builder.start();
			out = new String(process.getInputStream().readAllBytes()).trim();
			err = new String(process.getErrorStream().readAllBytes()).trim();
			if (process.waitFor() != 0) {
				throw new IPMIException(err.isEmpty() ? "ipmitool exited with " + process.exitValue() : err);
			}
		} catch (IOException | InterruptedException e) {
			throw new IPMIException(e.getMessage());
		}
		if (out.isEmpty()) {
			return new byte[0];
		}
		String[] hex = out.split("\\s+");
		byte[] response = new byte[hex.length];
		for (int i = 0; i < hex.length; i++) {
			response[i] = (byte) Integer.parseInt(hex[i], 16);
		}
		return response;
	}
}
