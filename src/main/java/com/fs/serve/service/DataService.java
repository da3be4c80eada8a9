/*
 * Registers two actions under the service name "data". Each action answers a preflight at once;
 * otherwise it times itself, logs and validates, then builds a DataServiceHandler from the request
 * and passes the handler's result through response. A null result becomes the not-found head, and
 * any exception becomes an error head through handleException.
 */
package com.fs.serve.service;

import com.fs.api.BaseSurfer;
import com.fs.bean.misc.Trace;
import com.fs.db.handler.DataServiceHandler;
import com.fs.spi.DataResult;
import com.fs.spi.RecordSet;

import io.datatree.Tree;

import java.util.List;
import java.util.Map;

import services.moleculer.context.Context;
import services.moleculer.service.Action;

/**
 * Runs the queries stored in api_config: lookup for one apiname, lists for several.
 */
public class DataService extends BaseSurfer {

	public DataService() {
		super("data");
	}

	Action lookup = ctx -> {

		// A preflight answers an empty map before any timing, logging or validation.
		if (isOptional(ctx)) { return RecordSet.emptyMap(); }

		time("lookup");
		try {

			info("@@lookup");
			log(ctx, "lookup");

			validate(ctx);

			Object info = lookup(ctx);
			if (info != null) { return response(ctx, info); }

			// notfound already carries its head, so response returns it unchanged.
			return response(ctx, notfound(ctx, "lookup"));

		} catch (Exception e) {
			Trace.error(this, e);
			return handleException(e, ctx);
		} finally {
			// Ending the timer in finally removes this thread's entry even when the call fails.
			timeEnd("lookup");
		}

	};

	Action lists = ctx -> {

		if (isOptional(ctx)) { return RecordSet.emptyMap(); }

		time("lists");
		try {

			info("@@lists");
			log(ctx, "lists");

			validate(ctx);

			Object info = lists(ctx);
			if (info != null) { return response(ctx, info); }

			return response(ctx, notfound(ctx, "lists"));

		} catch (Exception e) {
			Trace.error(this, e);
			return handleException(e, ctx);
		} finally {
			timeEnd("lists");
		}

	};

	public DataResult<Map<String, Object>> lookup(Context context) throws Exception {

		Tree params = exposeData(context);

		DataServiceHandler handler = new DataServiceHandler();
		// init reads the request's authtoken, so the handler knows the caller before it queries.
		handler.init(this, params);

		return handler.lookup(params);
	}

	public List<DataResult<Map<String, Object>>> lists(Context context) throws Exception {

		Tree params = exposeData(context);

		DataServiceHandler handler = new DataServiceHandler();
		handler.init(this, params);

		return handler.lists(params);
	}

}
