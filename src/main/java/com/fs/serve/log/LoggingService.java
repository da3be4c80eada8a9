/*
 * Receives log records through the insert action and writes them with a LoggingHandler. doInsert
 * loads the request's "info" subtree into a TrackingInfo named "insert", the handler stores it,
 * and an empty set is returned. The track override does nothing, so this service's own calls are
 * not tracked.
 */
package com.fs.serve.log;

import com.fs.api.BaseSurfer;
import com.fs.bean.misc.Trace;
import com.fs.db.handler.LoggingHandler;
import com.fs.spi.RecordSet;
import com.fs.spi.TrackingInfo;

import io.datatree.Tree;

import services.moleculer.context.Context;
import services.moleculer.service.Action;

public class LoggingService extends BaseSurfer {

	public LoggingService(String name) {
		super(name);
	}

	public LoggingService() {
		super("logging");
	}

	Action insert = ctx -> {

		if (isOptional(ctx)) { return RecordSet.emptyMap(); }

		try {

			info("@@insert");
			log(ctx, "insert");

			validate(ctx);

			Object info = insert(ctx);
			if (info != null) { return response(ctx, info); }

			return response(ctx, notfound(ctx, "insert"));

		} catch (Exception e) {
			Trace.error(this, e);
			return handleException(e, ctx);
		}
	};

	@Override
	protected void track(Context context, TrackingInfo info) {
		// Disable self tracking
	}

	/**
	 * Exceptions thrown by the handler are not caught here; the insert action's catch turns them
	 * into an error response through handleException.
	 */
	protected RecordSet<Object> doInsert(Context context, Tree params) throws Exception {

		TrackingInfo info = trackingInfo("insert");

		info.obtain(params.get("info"));

		LoggingHandler handler = new LoggingHandler();
		handler.init(this, params);
		handler.setTrackingInfo(info);
		handler.insert(context);

		// The result is always an empty set, so callers get no data back from a successful insert.
		return RecordSet.emptySet();
	}

}
