/*
 * Provides one cipher action that passes the request context to a UserTokenHandler's expose method
 * and returns its Tree, with the usual timing, logging, validation and error handling around it.
 */
package com.fs.serve.service;

import com.fs.api.BaseSurfer;
import com.fs.bean.misc.Trace;
import com.fs.db.handler.UserTokenHandler;
import com.fs.spi.RecordSet;

import io.datatree.Tree;

import services.moleculer.context.Context;
import services.moleculer.service.Action;

public class ExposeService extends BaseSurfer {

	public ExposeService() {
		super("expose");
	}

	Action cipher = ctx -> {

		if (isOptional(ctx)) { return RecordSet.emptyMap(); }

		time("cipher");
		try {

			info("@@cipher");
			log(ctx, "cipher");

			validate(ctx);

			Object info = cipher(ctx);
			if (info != null) { return response(ctx, info); }

			return response(ctx, notfound(ctx, "cipher"));

		} catch (Exception e) {
			Trace.error(this, e);
			return handleException(e, ctx);
		} finally {
			timeEnd("cipher");
		}
	};

	public Tree cipher(Context context) throws Exception {

		// The handler is initialized without params; only the context is passed on to expose.
		UserTokenHandler handler = new UserTokenHandler();
		handler.init(this);

		return handler.expose(context);
	}

}
