/*
 * Opens every USBIO device that UsbIo.allDevices enumerates, closes each at once, and prints how
 * many were found; any failure is printed as a stack trace.
 */
import java.util.Enumeration;

import xyzzy.hardware.UsbIo;

class Banner {
    public static void main(String [] args) {
	try {
	    System.out.println("USBIO Support Program");
	    Enumeration e = UsbIo.allDevices();
	    int n = 0;
	    while (e.hasMoreElements()) {
		UsbIo.Device dev = (UsbIo.Device)e.nextElement();
		dev.close();
		n++;
	    }
	    System.out.println(new StringBuffer().append(n)
			       .append(" USBIO devices are found.").toString());
	} catch (Throwable e) {
	    e.printStackTrace();
	}
    }
}
