/*
 * Pairs a logo's file name with a stream of its content.
 */
package com.obvefen.billing.database;

import java.io.InputStream;

public class SpaceLogo {
	public String logofilename;
	public InputStream logo;
}
