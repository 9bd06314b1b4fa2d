/*
 * Times three kinds of device call, each repeated 1000 times after one untimed warm-up call, and
 * prints the mean time per call with its reciprocal, then the total elapsed time including opening
 * the device. The device is closed in a finally block even if a call throws.
 */
import java.text.DecimalFormat;
import java.text.NumberFormat;

import xyzzy.hardware.UsbIo;

class Speed {
    public static void main(String [] args) {
	try {
	    long time0 = System.currentTimeMillis();
	    
	    // Open a Morphy USBIO device.
	    UsbIo.Device dev = UsbIo.getDevice();
	    if (dev == null) {
		System.out.println("No Morphy USBIO found.");
		return;
	    }
	    try {
		System.out.println("Testing...");
		// An untimed first call keeps one-time costs of the first transfer out of the synchronous
		// measurement.
		dev.invoke(0x03, 0);
		
		// measure the synchronous delay test time
		long t0 = System.currentTimeMillis();
		for (int i = 0; i < samples; i++) {
		    dev.invoke(0x03, 0);
		}
		long t1 = System.currentTimeMillis();
		showResult("synchronous delay", t0, t1);
		
		// flush the async buffer in case previous command didn't
		// really finish.
		dev.invoke(0x1001, 0xff);
		
		t0 = System.currentTimeMillis();
		for (int i = 0; i < samples; i++) {
		    dev.invoke(0x1001, 0xff);
		}
		t1 = System.currentTimeMillis();
		showResult("asynchronous delay", t0, t1);
		
		// one untimed poll before measuring.
		dev.invoke(0x0100, 0);
		
		t0 = System.currentTimeMillis();
		for (int i = 0; i < samples; i++) {
		    dev.invoke(0x0100, 0);
		}
		t1 = System.currentTimeMillis();
		showResult("interrupt polling", t0, t1);
	    } finally {
		dev.close();
	    }
	    long time1 = System.currentTimeMillis();
	    System.out.println(new StringBuffer().append("total testing time: ")
				   .append(time1-time0).append("ms")
				   .toString());
	} catch (Throwable e) {
	    e.printStackTrace();
	}
    }
    static void showResult(String msg, long t0, long t1) {
	NumberFormat f = new DecimalFormat("0.000");
	// Mean milliseconds per call: 1500 ms over 1000 calls prints 1.500ms, and 1 / 1.5 prints 0.667
	// in the second field; a zero elapsed time makes the reciprocal infinite.
	double ms = (double)(t1-t0) / samples;
	System.out.println(new StringBuffer().append(msg).append(" ")
			   .append(f.format(ms)).append("ms")
			   .append(" (").append(f.format(1.0 / ms)).append("KB/s)")
			   .toString());
    }
    static final int samples = 1000;
}
