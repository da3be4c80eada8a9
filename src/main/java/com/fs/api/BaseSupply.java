package com.fs.api;

import io.datatree.Tree;

import services.moleculer.context.Context;

/**
 * Reads the request: its data and the caller's authtoken.
 */
public class BaseSupply {

	/**
	 * The authtoken parameter, else the authtoken request header kept in meta "headers".
	 */
	public String getAuthToken(Tree params) {
		if (params == null) return null;
		String authtoken = params.get("authtoken", (String) null);
		if (authtoken == null || authtoken.trim().length() == 0) {
			Tree headers = params.getMeta().get("headers");
			authtoken = headers == null ? null : headers.get("authtoken", (String) null);
		}
		return authtoken;
	}

	public Tree exposeData(Context context) throws Exception {
		return context.params;
	}

}
