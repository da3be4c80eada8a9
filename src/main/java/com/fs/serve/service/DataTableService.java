/*
 * Exposes list and category actions that read table data through a DataTableHandler. Each method
 * builds a fresh handler initialized with the request parameters. category(ctx) is overridden to
 * feed exposeData's parameters into doCategory, while doGet and doList hand the parameters to the
 * handler's getDataSet and list. Errors are logged and converted by handleException, and a null
 * result becomes a notfound response.
 */
package com.fs.serve.service;

import com.fs.api.BaseSurfer;
import com.fs.bean.misc.Trace;
import com.fs.db.handler.DataTableHandler;
import com.fs.spi.DataTableResultSet;
import com.fs.spi.RecordSet;

import io.datatree.Tree;

import java.util.List;
import java.util.Map;

import services.moleculer.context.Context;
import services.moleculer.service.Action;

public class DataTableService extends BaseSurfer {

	public DataTableService() {
		super("datatable");
	}

	Action list = ctx -> {

		if (isOptional(ctx)) { return RecordSet.emptyMap(); }

		time("list");
		try {

			info("@@list");
			log(ctx, "list");

			validate(ctx);

			Object info = list(ctx);
			if (info != null) { return response(ctx, info); }

			return response(ctx, notfound(ctx, "list"));

		} catch (Exception e) {
			Trace.error(this, e);
			return handleException(e, ctx);
		} finally {
			timeEnd("list");
		}

	};

	Action category = ctx -> {

		if (isOptional(ctx)) { return RecordSet.emptyMap(); }

		time("category");
		try {

			info("@@category");
			log(ctx, "category");

			validate(ctx);

			Object info = category(ctx);
			if (info != null) { return response(ctx, info); }

			return response(ctx, notfound(ctx, "category"));

		} catch (Exception e) {
			Trace.error(this, e);
			return handleException(e, ctx);
		} finally {
			timeEnd("category");
		}

	};

	/**
	 * Overrides the base doGet to return a single result set from getDataSet for the given params.
	 */
	@Override
	public DataTableResultSet doGet(Context context, Tree params) throws Exception {
		info("get:: context: " + context);

		DataTableHandler handler = new DataTableHandler();
		handler.init(this, params);

		return handler.getDataSet(params);
	}

	/**
	 * Returns the handler's list of result sets for params. The handler is a local built per call,
	 * and the service keeps no fields, so no state carries over between requests.
	 */
	public List<DataTableResultSet> doList(Context context, Tree params) throws Exception {
		info("list:: context: " + context);

		DataTableHandler handler = new DataTableHandler();
		handler.init(this, params);

		return handler.list(params);
	}

	@Override
	public Map<String, Map<String, Object>> doCategory(Context context, Tree params) throws Exception {
		info("category:: context: " + context);

		DataTableHandler handler = new DataTableHandler();
		handler.init(this, params);

		return handler.category(params);

	}

	/**
	 * The category action reaches doCategory through this override, which supplies the parameters
	 * taken from the context.
	 */
	@Override
	public Map<String, Map<String, Object>> category(Context context) throws Exception {

		Tree params = exposeData(context);
		return doCategory(context, params);
	}

}
