/*
 * Stand-in for the USBIO board and its driver, which no machine here has: each board that it
 * opens is held in memory, with a DS1620 thermometer wired to port 0.
 */
package xyzzy.hardware;

import java.util.Enumeration;
import java.util.Vector;

public class UsbIo {
    /**
     * How many boards are attached: system property usbio.devices, default 1.
     */
    static int attached() {
	return Integer.getInteger("usbio.devices", 1).intValue();
    }
    public static Enumeration allDevices() {
	Vector v = new Vector();
	for (int i = attached(); i > 0; i--) {
	    v.addElement(new Device());
	}
	return v.elements();
    }
    public static Device getDevice() {
	return attached() > 0 ? new Device() : null;
    }

    public static class Device {
	// Open-drain latches with pull-ups: port 0 of 8 bits, port 1 of 4 bits.
	int port0 = 0xff;
	int port1 = 0x0f;
	Thermometer chip = new Thermometer();

	int pins0() {
	    return port0 & chip.dq;
	}
	public int invoke(int cmd, int data) {
	    int reply = 0;
	    switch (cmd & 0xff) {
	    case 1:
		port0 = data & 0xff;
		chip.pins(pins0());
		break;
	    case 2:
		port1 = data & 0x0f;
		System.err.println("USBIO port 1: 0x"
				   + Integer.toHexString(0x100 | (data & 0xff)).substring(1));
		break;
	    case 3:
		reply = pins0();
		break;
	    case 4:
		reply = port1;
		break;
	    }
	    if ((cmd & 0x1000) != 0) {
		return 0;
	    }
	    return (cmd & 0x0100) != 0 ? pins0() : reply;
	}
	public void close() {
	}
    }

    /**
     * The DS1620: RST on bit 3, CLK on bit 7, DQ on bit 5 of port 0.
     */
    static class Thermometer {
	static final int RST = 0x08, CLK = 0x80, DQ = 0x20;
	int config = 0x8a;
	int temp, remain, slope = 100;
	long doneAt;
	int last = 0xff;
	int dq = 0xff;		// what the chip does to the port 0 pins: DQ pulled low for a 0
	int bits, cmd, in, out, outBits;

	int config() {
	    return System.currentTimeMillis() >= doneAt ? config | 0x80 : config & ~0x80;
	}
	void pins(int now) {
	    int was = last;
	    last = now;
	    if ((now & RST) == 0) {
		bits = 0;
		outBits = 0;
		cmd = 0;
		in = 0;
		dq = 0xff;
		return;
	    }
	    if ((was & RST) == 0) {
		return;
	    }
	    if ((was & CLK) != 0 && (now & CLK) == 0 && bits >= 8) {
		// falling edge: the next bit out
		dq = (out >> outBits++ & 1) != 0 ? 0xff : ~DQ;
	    } else if ((was & CLK) == 0 && (now & CLK) != 0
		       && (bits < 8 || (cmd == 0x0C && bits < 16))) {
		// rising edge: the next bit in
		if ((now & DQ) != 0) {
		    in |= 1 << bits;
		}
		if (++bits == 8) {
		    command(cmd = in);
		} else if (bits == 16) {
		    config = (config & ~0x03) | (in >> 8 & 0x03);
		}
	    }
	}
	void command(int c) {
	    // Past its last bit, and for a command that reads nothing out, DQ is released.
	    out = -1;
	    switch (c) {
	    case 0xAC: out = config() | ~0xff; break;
	    case 0xAA: out = temp | ~0x1ff; break;
	    case 0xA0: out = remain | ~0x1ff; break;
	    case 0xA9: out = slope | ~0x1ff; break;
	    case 0xEE:
		double t = Double.parseDouble(System.getProperty("usbio.temperature", "25"));
		double reading = Math.round(t * 2) / 2.0;
		temp = (int) (reading * 2) & 0x1ff;
		remain = slope - (int) Math.round((t - Math.floor(reading) + 0.25) * slope);
		doneAt = System.currentTimeMillis() + 100;
		break;
	    }
	}
    }
}
