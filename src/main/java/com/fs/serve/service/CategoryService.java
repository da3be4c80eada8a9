/*
 * Serves two read actions, lists and groups. Both take a names array from the request data and
 * turn it into DataTableSetting entries with DataUtils.getSettings and the handler's token. They
 * then ask a DataTableHandler for result sets (lists) or category maps (groups). Each action wraps
 * its call in timing, logging and validation, and turns exceptions into an error response through
 * handleException.
 */
package com.fs.serve.service;

import com.fs.api.BaseSurfer;
import com.fs.api.VerifyException;
import com.fs.bean.misc.Trace;
import com.fs.db.handler.DataTableHandler;
import com.fs.db.util.DataUtils;
import com.fs.spi.DataTableResultSet;
import com.fs.spi.DataTableSetting;
import com.fs.spi.RecordSet;

import io.datatree.Tree;

import java.util.List;
import java.util.Map;

import services.moleculer.context.Context;
import services.moleculer.service.Action;

public class CategoryService extends BaseSurfer {

	public CategoryService() {
		super("category");
	}

	Action lists = ctx -> {

		if (isOptional(ctx)) { return RecordSet.emptyMap(); }

		time("lists");
		try {

			info("@@lists");
			log(ctx, "lists");

			validate(ctx);

			// A null result is not treated as an error; it is answered through notfound under the
			// "lists" name.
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

	/**
	 * exposeData derives the parameter Tree from the context; lists and groups differ only in
	 * which handler method they end with.
	 */
	public List<DataTableResultSet> lists(Context context) throws Exception {

		Tree params = exposeData(context);

		return doLists(context, params);
	}

	@Override
	public List<DataTableResultSet> doLists(Context context, Tree params) throws Exception {

		info("doLists:: context: " + context);

		DataTableHandler handler = new DataTableHandler();
		handler.init(this, params);

		String[] names = handler.getParameterArray(params, "names");
		// An absent or empty names array is rejected with a VerifyException carrying status 406
		// and code -16061 before any setting is built.
		if (names == null || names.length == 0) { throw new VerifyException("Parameter not found (names)", 406, -16061); }

		// The token comes from the handler initialized just above with the same params, so init
		// must run before this call.
		List<DataTableSetting> settings = DataUtils.getSettings(params, handler.getToken(), names);

		return handler.getDataLists(settings);
	}

	Action groups = ctx -> {

		if (isOptional(ctx)) { return RecordSet.emptyMap(); }

		time("groups");
		try {

			info("@@groups");
			log(ctx, "groups");

			validate(ctx);

			Object info = groups(ctx);
			if (info != null) { return response(ctx, info); }

			return response(ctx, notfound(ctx, "groups"));

		} catch (Exception e) {
			Trace.error(this, e);
			return handleException(e, ctx);
		} finally {
			timeEnd("groups");
		}

	};

	public Map<String, Map<String, Object>> groups(Context context) throws Exception {

		Tree params = exposeData(context);

		return doGroups(context, params);
	}

	public Map<String, Map<String, Object>> doGroups(Context context, Tree params) throws Exception {

		info("doGroups:: context: " + context);

		DataTableHandler handler = new DataTableHandler();
		handler.init(this, params);

		String[] names = handler.getParameterArray(params, "names");
		// Same check and codes as doLists, so both actions reject a missing names array
		// identically.
		if (names == null || names.length == 0) { throw new VerifyException("Parameter not found (names)", 406, -16061); }

		List<DataTableSetting> settings = DataUtils.getSettings(params, handler.getToken(), names);

		// Returns the category maps keyed by name instead of the result sets that doLists returns.
		return handler.getDataCategories(settings);
	}

}
