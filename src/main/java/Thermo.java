/*
 * Reads a DS1620 temperature chip over SPI through a USBIO device: by default a ThermometerGraph
 * window updated every five seconds, with -t a single printed reading, and with -c reading or
 * setting the chip's configuration byte. Each mode gets the chip from create1620, stops quietly
 * when that returns null, and closes it in a finally block.
 */
import java.awt.Frame;
import java.awt.SystemColor;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import xyzzy.awt.ThermometerGraph;
import xyzzy.hardware.Ds1620;
import xyzzy.hardware.SpiTarget;
import xyzzy.hardware.UsbIo;
import xyzzy.hardware.UsbIoSpiDevice;

class Thermo {
    public static void main(String [] args) {
	try {
	    if (args.length == 0) {
		doVisual();
	    } else if (args.length == 1 && args[0].startsWith("-v")) {
		doVisual();
	    } else if (args.length == 1 && args[0].startsWith("-t")) {
		doTextural();
	    } else if (args.length == 1 && args[0].startsWith("-c")) {
		doConfig();
	    } else if (args.length == 2 && args[0].startsWith("-c")) {
		doConfig(args[1]);
	    } else {
		doUsage();
	    }
	} catch (Throwable e) {
	    e.printStackTrace();
	} finally {
	    // Exits in every case because the AWT frame of the visual mode would otherwise keep the
	    // JVM alive; the exit status is 0 even after an error.
	    System.exit(0);
	}
    }
    static void doUsage() {
	System.out.println("Thermo [-v | -t | -c [newconfig]]");
	System.out.println("  -v  Run in visual mode (default)");
	System.out.println("  -t  Run in text (console) mode");
	System.out.println("  -c  Get/set config byte of DS1620");
    }
    static void doConfig() {
	Ds1620 thermo = create1620();
	if (thermo != null) {
	    try {
		System.out.println(new StringBuffer()
				   .append("DS1620 config: ")
				   .append(hex2(thermo.getConfig()))
				   .toString());
	    } finally {
		((SpiTarget) thermo).close();
	    }
	}
    }

    static void doConfig(String value) {
	// A "0x" prefix means hex, so "0x1f" becomes 31; other text is parsed as decimal, and bad
	// input throws NumberFormatException up to main.
	doConfig(value.startsWith("0x") ?
		 Integer.parseInt(value.substring(2), 16) :
		 Integer.parseInt(value));
    }
    static void doConfig(int value) {
	// Rejects anything outside 0..255, including negatives such as -1 whose high bits are set.
	if ((value & ~0xff) != 0) {
	    System.err.println("Wrong config: must be an 8 bit number.");
	    return;
	}
	Ds1620 thermo = create1620();
	if (thermo != null) {
	    try {
		// Reading back after the write shows what the chip actually holds, not only what was sent.
		int n1 = thermo.getConfig();
		thermo.setConfig(value);
		int n2 = thermo.getConfig();
		System.out.println(new StringBuffer()
				   .append("DS1620 config set from: ")
				   .append(hex2(n1)).append(" to: ").append(hex2(n2))
				   .toString());
	    } finally {
		((SpiTarget) thermo).close();
	    }
	}
    }
    static void doTextural() {
	Ds1620 thermo = create1620();
	if (thermo != null) {
	    try {
		thermo.setOneShot(true);
		System.out.println(new StringBuffer()
				   .append(thermo.getTemperature()).append(" C")
				   .append(" (")
				   .append(Math.rint(thermo.getHiResTemperature()*100.0)
					   /100.0)
				   .append(" C)").toString());
	    } finally {
		((SpiTarget) thermo).close();
	    }
	}
    }
    static void doVisual() {
	ThermometerGraph th = new ThermometerGraph();
	th.setMaximum(40.0);
	th.setMinimum(0.0);
	Frame frame = new Frame();
	frame.addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent e) {
		e.getWindow().dispose();
	    }
	    public void windowClosed(WindowEvent e) {
		keepGoing = false;
	    }
	});
	frame.setBackground(SystemColor.control);
	frame.add(th);
	frame.pack();
	frame.show();
	
	Ds1620 thermo = create1620();
	if (thermo != null) {
	    try {
		thermo.setOneShot(true);
		while (keepGoing) {
		    th.setValue(thermo.getHiResTemperature());
		    // Waits five seconds between readings in one-second slices, so closing the window ends
		    // the loop within about a second.
		    for (int i = 0; i < 5 && keepGoing; i++) {
			Thread.sleep(1000);
		    }
		}
	    } catch (InterruptedException e) {
		// interrupted: stop polling
	    } finally {
		((SpiTarget) thermo).close();
	    }
	}
    }
    /**
     * Cleared on the AWT event thread by windowClosed and read by the polling loop on the main
     * thread, hence volatile.
     */
    static volatile boolean keepGoing = true;

    static Ds1620 create1620() {
	UsbIo.Device dev = UsbIo.getDevice();
	if (dev == null) {
	    System.out.println("no Morphy USBIO found.");
	    return null;
	}
	try {
	    UsbIoSpiDevice spi = new UsbIoSpiDevice(dev,
					       3	/* CS bit number */,
					       7	/* CLK bit number */,
					       0x0020	/* MOSI [MSB] data out */,
					       0	/* dummy */,
					       0x0020	/* MISO [MSB] data in */
					       );
	    return new Ds1620(spi);
	} catch (RuntimeException e) {
	    dev.close();
	    throw e;
	} catch (Error e) {
	    dev.close();
	    throw e;
	}
    }

    static String hex2(int value) {
	// OR-ing 0x100 forces three hex digits and dropping the first leaves two with a leading zero:
	// 5 gives "105", then "05", so "0x05".
	return new StringBuffer()
	    .append("0x")
	    .append(Integer.toHexString(0x100 | (value & 0xff)).substring(1))
	    .toString();
    }
}
