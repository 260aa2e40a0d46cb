package com.obvefen.http;

/**
 * This class stores the server port numbers for http and https
 */
public class HttpUtil {
	
	public static String getPORT() {
		return PORT;
	}
	public static void setPORT(String port) {		
		PORT = ":" + port;
	}

	public static String getSSL_PORT() {
		return SSL_PORT;
	}
	
	public static void setSSL_PORT(String ssl_port) {
		SSL_PORT = ":" + ssl_port;
	}
	
	private static String PORT = null;
	private static String SSL_PORT = null;

}
