package com.obvefen.util;

import java.lang.reflect.Method;

/**
 * Utility class which provides methods to access internal classes of Tomcat.
 *
 */
public class TomcatUtil {
	
	private final static String SYSTEMLOGHANDLER_CLASS = "org.apache.tomcat.util.log.SystemLogHandler";
	
	/**
	 * Calls the stopCapture method of the SystemLogHandler class via reflection.
	 * 
	 * @param cl class loader used to obtain the class and so invoke the method. 
	 * @return the captured output, or null if the call failed. 
	 */
	public static String unsetSystemLogHandlerThread(ClassLoader cl) {
		String logString = null;
		
		try {
			// The class is loaded by name through cl, so no Tomcat type is referenced directly. If
			// cl cannot see it, null is returned.
			Class<?> sysLogHandler = cl.loadClass(SYSTEMLOGHANDLER_CLASS);
			Method stopCaptureMethod = sysLogHandler.getMethod("stopCapture");
			// Null target, so this only works if stopCapture is static. A non-String result fails
			// the cast and is caught, leaving null.
			logString = (String)stopCaptureMethod.invoke(null);
		} catch (Exception e) {
			
		}
		
		return logString;
	}
	
	/**
	 * Calls the startCapture method of the SystemLogHandler class via reflection; failures are ignored.
	 * 
	 * @param cl class loader used to obtain the class and so invoke the method.
	 */
	public static void setSystemLogHandlerThread(ClassLoader cl) {
		
		try {
			Class<?> sysLogHandler = cl.loadClass(SYSTEMLOGHANDLER_CLASS);
			Method startCaptureMethod = sysLogHandler.getMethod("startCapture");
			// Null target as above; any return value is discarded.
			startCaptureMethod.invoke(null);
		} catch (Exception e) {
			
		}
		
	}
	
}
