package com.fs.api.interfaces;

/**
 * The caller's token: who signed in, on which site, under which key.
 */
public interface TokenKeyable {

	public String getUserid();

	public String getSite();

	public String getKeyid();

}
