/*
 * Turns the command line into one SuperBladeCommand and runs it. The first three arguments build
 * the IPMI link, the next two words pick the command, and the rest become its parameters. run
 * returns the exit status and is kept apart from main so callers can avoid System.exit.
 */
package com.velvera.ipmi.text;

import com.velvera.ipmi.IPMICMMOEMCommand;
import com.velvera.ipmi.IPMIInterface;

import java.util.Arrays;

/**
 * java -jar nvme-ipmi.jar <host> <user> <password> <command words...>
 */
public class Main {
	static final String[] COMMANDS = { "nvme list", "nvme locate", "nvme remove", "nvme insert", "nvmeIB smartInfo" };

	public static void main(String[] args) {
		System.exit(run(args));
	}

	static int run(String[] args) {
		// With fewer than five arguments, args[3] and args[4] are never read; "host user pass
		// nvme" alone gets the usage text.
		SuperBladeCommand command = args.length < 5 ? null : create(args[3] + " " + args[4]);
		if (command == null) {
			MOut.G().println("Usage: <host> <user> <password> <command> [parameters]");
			for (String name : COMMANDS) {
				MOut.G().println("  " + name);
			}
			return 1;
		}
		command.ipmiCMMOEMCommand = new IPMICMMOEMCommand(new IPMIInterface(args[0], args[1], args[2]));
		// The words after the name, so "nvme locate 0 0" gives {"0", "0"} and "nvme list" gives
		// null.
		command.parameters = args.length > 5 ? Arrays.copyOfRange(args, 5, args.length) : null;
		try {
			if (command.preValidate()) {
				command.runCommand();
			}
		} catch (Exception e) {
			MOut.G().println(e.getMessage());
			return 1;
		}
		return command.statusCode;
	}

	static SuperBladeCommand create(String name) {
		switch (name) {
		case "nvme list":
			return new NVMEIBListCommand();
		case "nvme locate":
			return new NVMELocateSSDCommand();
		case "nvme remove":
			return new NVMEIBRemoveCommand();
		case "nvme insert":
			return new NVMEInsertSSDCommand();
		case "nvmeIB smartInfo":
			return new NVMEIBSmartInfoCommand();
		default:
			return null;
		}
	}
}
