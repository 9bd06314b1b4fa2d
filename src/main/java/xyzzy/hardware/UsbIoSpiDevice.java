package xyzzy.hardware;

/**
 * A 3-wire bus bit-banged over port 0 of a USBIO board. Between transfers CS is low, CLK high
 * and every other pin at 1; bits go least significant first.
 */
public class UsbIoSpiDevice {
    protected UsbIo.Device dev;
    protected int cs;
    protected int clk;
    protected int mosi;
    protected int miso;

    /**
     * csBit and clkBit are bit numbers, mosi and miso the masks of the data pins.
     */
    public UsbIoSpiDevice(UsbIo.Device dev, int csBit, int clkBit, int mosi, int dummy, int miso) {
	this.dev = dev;
	this.cs = 1 << csBit;
	this.clk = 1 << clkBit;
	this.mosi = mosi;
	this.miso = miso;
	dev.invoke(1, 0xff & ~cs);
    }

    /**
     * Sends the low outBits of data, then reads inBits and returns them.
     */
    public int transfer(int data, int outBits, int inBits) {
	dev.invoke(1, 0xff);
	for (int i = 0; i < outBits; i++) {
	    int out = ((data >> i) & 1) != 0 ? 0xff : 0xff & ~mosi;
	    dev.invoke(1, out & ~clk);
	    dev.invoke(1, out);
	}
	int value = 0;
	for (int i = 0; i < inBits; i++) {
	    dev.invoke(1, 0xff & ~clk);
	    if ((dev.invoke(3, 0) & miso) != 0) {
		value |= 1 << i;
	    }
	    dev.invoke(1, 0xff);
	}
	dev.invoke(1, 0xff & ~cs);
	return value;
    }
    public void close() {
	dev.close();
    }
}
