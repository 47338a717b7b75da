/*
 * Deprecated alias of XseCrypto that adds no members of its own.
 */
package com.android.vy;

import app.dratelor.XseCrypto;

@Deprecated
public class XSEUtils extends XseCrypto {
	
}
