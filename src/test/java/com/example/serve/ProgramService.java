/*
 * A test service "program" whose get answers PermitHandler's permits for the request; every other
 * verb keeps the not-found default.
 */
package com.example.serve;

import com.fs.api.BaseServicer;
import com.fs.db.handler.PermitHandler;

import io.datatree.Tree;

import services.moleculer.context.Context;

public class ProgramService extends BaseServicer {

	public ProgramService() {
		super("program");
	}

	@Override
	protected Object doGet(Context context, Tree params) throws Exception {
		PermitHandler handler = new PermitHandler();
		handler.init(this, params);
		return handler.get(context);
	}

}
