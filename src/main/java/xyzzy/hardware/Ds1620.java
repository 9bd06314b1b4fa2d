package xyzzy.hardware;

/**
 * The DS1620 digital thermometer on a 3-wire bus.
 */
public class Ds1620 extends SpiTarget {
    public Ds1620(UsbIoSpiDevice spi) {
	super(spi);
    }

    public int getConfig() {
	return spi.transfer(0xAC, 8, 8);
    }
    /**
     * Of what is written, the chip keeps only CPU (bit 1) and 1SHOT (bit 0).
     */
    public void setConfig(int config) {
	spi.transfer(0x0C | (config & 0xff) << 8, 16, 0);
    }
    public void setOneShot(boolean oneShot) {
	int config = getConfig();
	setConfig(oneShot ? config | 0x01 : config & ~0x01);
    }

    /**
     * Starts a conversion and waits for DONE (bit 7 of the config).
     */
    protected void convert() {
	spi.transfer(0xEE, 8, 0);
	while ((getConfig() & 0x80) == 0) {
	    Thread.yield();
	}
    }
    /**
     * The 9-bit two's complement reading, in steps of 0.5 C.
     */
    protected int readTemperature() {
	return spi.transfer(0xAA, 8, 9) << 23 >> 23;
    }
    public double getTemperature() {
	convert();
	return readTemperature() / 2.0;
    }
    /**
     * TEMP_READ - 0.25 + (COUNT_PER_C - COUNT_REMAIN) / COUNT_PER_C, where TEMP_READ is the
     * reading with its 0.5 bit dropped.
     */
    public double getHiResTemperature() {
	convert();
	int read = readTemperature() >> 1;
	int remain = spi.transfer(0xA0, 8, 9);
	int slope = spi.transfer(0xA9, 8, 9);
	return read - 0.25 + (double) (slope - remain) / slope;
    }
}
