package com.velvera.ipmi.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the commands through Main and ipmitool against the stand-in BMC in stubs/, started anew
 * for each test on stubs/hardware.json, and restarted on NO_OOB_INFO where the BMC reports no AOCs.
 */
public class MainTest {
	/**
	 * One drive's row up to its last column; tests append the located column, such as "       No",
	 * "      Yes" or "  unknown".
	 */
	static final String NVME0_ROW = " nvme0      |                 Acme |        931.5 GB |         35 |";
	static final String NO_OOB_INFO = "src/test/resources/no-oob-info.json";

	Process bmc;
	/**
	 * Sent as the login password on each run; startErrors changes it to make the login fail.
	 */
	String password = "secret";
	int status;

	@BeforeEach
	void startBmc() throws Exception {
		this.startBmc("stubs/hardware.json");
	}

	void startBmc(String hardware) throws Exception {
		this.bmc = new ProcessBuilder("/usr/bin/python3", "stubs/bmc.py", "127.0.0.2", "admin", "secret", hardware)
				.redirectErrorStream(true).start();
		// Blocks until the process prints "listening", so no ipmitool request goes out before it
		// can answer; error output is merged into the same stream.
		assertEquals("listening", new BufferedReader(new InputStreamReader(this.bmc.getInputStream())).readLine());
	}

	void restartBmc(String hardware) throws Exception {
		this.stopBmc();
		this.startBmc(hardware);
	}

	@AfterEach
	void stopBmc() throws Exception {
		this.bmc.destroy();
		// Waiting ensures the old process has ended before the next test starts another on the
		// same address.
		this.bmc.waitFor();
	}

	String run(String... words) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// MOut.G() returns System.out at the moment it is called, so everything the commands print
		// lands in this buffer.
		System.setOut(new PrintStream(out, true));
		try {
			this.status = Main.run(Stream.concat(Stream.of("127.0.0.2", "admin", this.password), Stream.of(words)).toArray(String[]::new));
		} finally {
			// Restored in finally so a thrown error does not leave later output captured.
			System.setOut(stdout);
		}
		return out.toString();
	}

	@Test
	void listShowsInBandDrives() throws Exception {
		String out = this.run("nvme", "list");
		assertTrue(out.contains(NVME0_ROW + "       No"), out);
		assertTrue(out.contains(" nvme1 "), out);
		// Only the drives present at start are listed; nvme12 shows up only after "insert 1 0".
		assertFalse(out.contains("nvme12"), out);
		assertEquals(0, this.status);
		this.restartBmc(NO_OOB_INFO);
		assertTrue(this.run("nvme", "list").contains(NVME0_ROW + "  unknown"));
	}

	@Test
	void smartInfoOfOneDrive() {
		String out = this.run("nvmeIB", "smartInfo", "nvme1");
		assertTrue(out.contains("S1B"), out);
		assertFalse(out.contains("S0A"), out);
	}

	@Test
	void locateByName() throws Exception {
		assertTrue(this.run("nvme", "locate", "nvme0").contains("Done"));
		assertTrue(this.run("nvme", "list").contains(NVME0_ROW + "      Yes"));
		this.restartBmc(NO_OOB_INFO);
		assertTrue(this.run("nvme", "locate", "nvme0").contains("No NVME info"));
		// With no AOC data, locate reports "No NVME info" and the test expects exit status 153.
		assertEquals(153, this.status);
	}

	@Test
	void locateBySlot() {
		assertTrue(this.run("nvme", "locate", "0", "0").contains("Done"));
		assertTrue(this.run("nvme", "list").contains(NVME0_ROW + "      Yes"));
	}

	@Test
	void removeByNameEjectsItsSlot() throws Exception {
		String out = this.run("nvme", "remove", "nvme0");
		assertTrue(out.contains("Sending OOB eject command...\nDone"), out);
		assertFalse(this.run("nvme", "list").contains("nvme0"));
		assertTrue(this.run("nvme", "insert", "0", "0").contains("Done"));
		this.restartBmc(NO_OOB_INFO);
		out = this.run("nvme", "remove", "nvme0");
		// Without AOC data, remove still finishes with "Done" and then reports that no slot's
		// serial matched.
		assertTrue(out.contains("Done\nOOB eject fail due to serial number missmatch"), out);
	}

	@Test
	void ejectBySlot() throws Exception {
		assertTrue(this.run("nvme", "remove", "0", "1").contains("Done"));
		assertFalse(this.run("nvme", "list").contains("nvme1"));
		this.restartBmc(NO_OOB_INFO);
		assertTrue(this.run("nvme", "remove", "0", "0").contains("No NVME info"));
		assertEquals(153, this.status);
	}

	@Test
	void insertBringsDriveBack() {
		assertTrue(this.run("nvme", "insert", "1", "0").contains("Done"));
		assertTrue(this.run("nvme", "list").contains(" nvme12 "));
		// A second insert on the same slot is refused with a message rather than an error.
		assertTrue(this.run("nvme", "insert", "1", "0").contains("This device has been inserted already"));
	}

	@Test
	void commandErrors() {
		this.run("nvme", "insert", "x", "0");
		// A slot word that is not a number, like "x", is expected to end with status 147.
		assertEquals(147, this.status);
		assertTrue(this.run("nvmeIB", "smartInfo", "nvme9").contains("Can't find device name."));
		assertTrue(this.run("nvme", "insert", "0", "0").contains("This device has been inserted already"));
	}

	@Test
	void startErrors() {
		// Four arguments are too few, so the usage text with every command name is printed and
		// status is 1.
		assertTrue(this.run("nvme").contains("nvmeIB smartInfo"));
		assertEquals(1, this.status);
		this.password = "wrong";
		// With the wrong password, ipmitool's login error is printed as the message and run
		// returns 1.
		assertTrue(this.run("nvme", "list").contains("Unable to establish IPMI v2 / RMCP+ session"));
		assertEquals(1, this.status);
	}
}
