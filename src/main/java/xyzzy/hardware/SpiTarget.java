package xyzzy.hardware;

/**
 * A chip on a 3-wire bus: closing it closes the bus under it.
 */
public abstract class SpiTarget {
    protected UsbIoSpiDevice spi;

    protected SpiTarget(UsbIoSpiDevice spi) {
	this.spi = spi;
    }
    public void close() {
	spi.close();
    }
}
