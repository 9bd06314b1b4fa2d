/*
 * Runs the board programs in the same JVM with System.out and System.err sent to byte buffers, and
 * checks what they print. Tests steer UsbIo through system properties: usbio.devices sets how many
 * boards are attached (default 1), and usbio.temperature sets what its thermometer reads on each
 * conversion. capture runs before each test and restore after it, putting back the streams and the
 * properties saved when JUnit built the test instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import xyzzy.awt.ThermometerGraph;

/**
 * One test a job of ../shared/JOBS.md, on the stand-in board of stubs/.
 */
public class JobsTest {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    PrintStream stderr = System.err;
    /**
     * Cloned, because getProperties returns the live table that setProperty changes.
     */
    Properties saved = (Properties) System.getProperties().clone();

    @Before
    public void capture() {
	System.setOut(new PrintStream(out, true));
	System.setErr(new PrintStream(err, true));
    }
    @After
    public void restore() {
	System.setOut(stdout);
	System.setErr(stderr);
	System.setProperties(saved);
    }

    @Test
    public void bannerCountsEveryBoard() {
	System.setProperty("usbio.devices", "2");
	Banner.main(new String[0]);
	assertEquals("USBIO Support Program\n2 USBIO devices are found.\n", out.toString());
    }

    @Test
    public void ledBlinksPort1Bit0() {
	Led.main(new String[0]);
	String[] lines = err.toString().split("\n");
	// Splitting drops the trailing empty string, so this counts 25 alternating writes plus one
	// final 0xff; UsbIo prints a port 1 write of 0xfe as "0xfe" by formatting 0x1fe and cutting
	// the leading 1.
	assertEquals(26, lines.length);
	for (int i = 0; i < 25; i++) {
	    assertEquals("USBIO port 1: " + (i % 2 == 0 ? "0xfe" : "0xff"), lines[i]);
	}
	assertEquals("USBIO port 1: 0xff", lines[25]);

	// Output is appended to the same buffer, so only its end is checked.
	System.setProperty("usbio.devices", "0");
	Led.main(new String[0]);
	assertTrue(err.toString().endsWith("No USBIO is attached.\n"));
    }

    @Test
    public void speedTimesAllThree() {
	Speed.main(new String[0]);
	String s = out.toString();
	assertTrue(s, s.matches("Testing...\n"
				+ "synchronous delay [0-9.]+ms \\(.+KB/s\\)\n"
				+ "asynchronous delay [0-9.]+ms \\(.+KB/s\\)\n"
				+ "interrupt polling [0-9.]+ms \\(.+KB/s\\)\n"
				+ "total testing time: [0-9]+ms\n"));

	System.setProperty("usbio.devices", "0");
	Speed.main(new String[0]);
	assertTrue(out.toString().endsWith("USBIO found.\n"));
    }

    @Test
    public void thermoReadsTheTemperature() {
	System.setProperty("usbio.temperature", "23.45");
	Thermo.doTextural();
	System.setProperty("usbio.temperature", "-10.25");
	Thermo.doTextural();
	// The reading rounds t*2 to an integer: 23.45 gives 47, shown as 23.5. Math.round(-20.5) is
	// -20, so -10.25 shows as -10.0. For -10.25, remain is 100 - round(0 * 100) = 100, so the
	// hi-res value is -10 - 0.25 + 0 = -10.25.
	assertEquals("23.5 C (23.45 C)\n-10.0 C (-10.25 C)\n", out.toString());

	System.setProperty("usbio.devices", "0");
	Thermo.doTextural();
	assertTrue(out.toString().endsWith("USBIO found.\n"));
    }

    @Test
    public void thermoGetsAndSetsTheConfig() {
	Thermo.doConfig();
	Thermo.doConfig("0x03");
	Thermo.doConfig("300");
	// Config starts at 0x8a with DONE set. Writing 0x03 keeps only bits 1 and 0, giving (0x8a &
	// ~3) | 3 = 0x8b. 300 is above 0xff.
	assertEquals("DS1620 config: 0x8a\nDS1620 config set from: 0x8a to: 0x8b\n", out.toString());
	assertEquals("Wrong config: must be an 8 bit number.\n", err.toString());
	try {
	    Thermo.doConfig("0xzz");
	    fail();
	} catch (NumberFormatException e) {
	}
    }

    @Test(timeout = 20000)
    public void thermoShowsTheReadingUntilClosed() throws Exception {
	System.setProperty("usbio.temperature", "30");
	Thermo.keepGoing = true;
	Thread visual = new Thread(new Runnable() {
		public void run() {
		    Thermo.doVisual();
		}
	    });
	visual.start();
	Frame frame = null;
	// Polls until a frame exists and its graph shows 30.0; the test's timeout stops an endless
	// wait.
	while (frame == null || ((ThermometerGraph) frame.getComponent(0)).getValue() != 30.0) {
	    Thread.sleep(100);
	    Frame[] frames = Frame.getFrames();
	    frame = frames.length > 0 && frames[0].getComponentCount() > 0 ? frames[0] : null;
	}
	frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
	visual.join(5000);
	assertFalse(visual.isAlive());
    }

    @Test
    public void thermoPrintsUsageForOtherArguments() throws Exception {
	Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				       System.getProperty("java.class.path"), "Thermo", "-x").start();
	// The output is read before waitFor so that a full pipe cannot block the child process.
	String s = new String(p.getInputStream().readAllBytes());
	assertEquals(0, p.waitFor());
	assertTrue(s, s.startsWith("Thermo [-v | -t | -c [newconfig]]\n"));
    }
}
