/*
 * Pairs a user's signature stream with its content type as public fields.
 */
package com.obvefen.billing.database;

import java.io.InputStream;
import java.io.Serializable;

public class UserSignature implements Serializable  {

	private static final long serialVersionUID = 1L;

	public String contentType;
	public InputStream signature;

}
