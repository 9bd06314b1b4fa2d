/*
 * Opens the first USBIO device, flips bit 0 of the value sent with invoke code 2 every 200 ms for
 * 5000 / 200 = 25 rounds, then sends 0xff with codes 1 and 2 and closes the device.
 */
import xyzzy.hardware.UsbIo;

class Led {
    public static void main(String [] args) {
	try {
	    UsbIo.Device dev = UsbIo.getDevice();
	    if (dev == null) {
		System.err.println("No USBIO is attached.");
		return;
	    }
	    try {
		int outdata = 0xff;
		for (int i = 0; i < duration / interval; i++) {
		    outdata ^= 0x01;
		    dev.invoke(2, outdata);
		    Thread.sleep(interval);
		}
	    } finally {
		dev.invoke(1, 0xff);	
		dev.invoke(2, 0xff);	
		dev.close();
	    }
	} catch (Throwable e) {
	    e.printStackTrace();
	}
    }
    static final int duration = 5000;
    static final int interval = 200;
}
