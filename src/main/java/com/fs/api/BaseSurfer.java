/*
 * Exposes one get action that follows the BaseServicer pipeline: an empty map when isOptional
 * holds, then timing, logging, validation, get(Context), and a response, not-found reply or
 * handled exception.
 */
package com.fs.api;

import com.fs.bean.misc.Trace;
import com.fs.spi.RecordSet;

import services.moleculer.context.Context;
import services.moleculer.service.Action;

public class BaseSurfer extends BaseProcessor {

	public BaseSurfer() {
		this("surfer");
	}

	public BaseSurfer(String name) {
		super(name);
	}

	public Action get = (ctx) -> {
		if (isOptional(ctx)) {
			return RecordSet.emptyMap();
		}
		time("get");
		try {
			info("@@get");
			log(ctx, "get");
			validate(ctx);
			Object info = get(ctx);
			if (info != null)
				return response(ctx, info);
			return response(ctx, notfound(ctx, "get"));
		} catch (Exception ex) {
			Trace.error(this, ex);
			return handleException(ex, ctx);
		} finally {
			timeEnd("get");
		}
	};

}
