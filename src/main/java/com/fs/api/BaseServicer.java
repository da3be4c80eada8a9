/*
 * Exposes twelve Moleculer actions: categories, search, insert, retrieve, update, delete, collect,
 * find, list, get, remove and execute. Each is a lambda field that wraps the same-named method in
 * one fixed pipeline: an optional short-circuit, a timer start, info and log entries, validate,
 * the work method, then a response or a not-found response. Exceptions are traced and turned into
 * a reply by handleException. exposeData is overridden so that request data comes from a
 * UserTokenHandler bound to this service.
 */
package com.fs.api;

import com.fs.bean.misc.Trace;
import com.fs.db.handler.UserTokenHandler;
import com.fs.spi.RecordSet;

import io.datatree.Tree;

import services.moleculer.context.Context;
import services.moleculer.service.Action;

public class BaseServicer extends BaseProcessor {

	public BaseServicer() {
		this("servicer");
	}

	public BaseServicer(String name) {
		super(name);
	}

	/**
	 * A new UserTokenHandler is built and initialised with this service on every call, and its
	 * expose(context) result is returned.
	 */
	@Override
	public Tree exposeData(Context context) throws Exception {
		UserTokenHandler handler = new UserTokenHandler();
		handler.init(this);
		return handler.expose(context);
	}

	/**
	 * When isOptional is true, an empty map is returned before time() runs, so that path needs no
	 * timeEnd.
	 */
	public Action categories = (ctx) -> {
		if (isOptional(ctx)) {
			return RecordSet.emptyMap();
		}
		time("categories");
		try {
			info("@@categories");
			log(ctx, "categories");
			// validate runs before the work method, so if it throws, the catch below replies
			// through handleException and categories(ctx) is never reached.
			validate(ctx);
			// This resolves to the categories(Context) method, not to this field, because a call
			// expression names a method.
			Object info = categories(ctx);
			if (info != null)
				return response(ctx, info);
			// A null result becomes a notfound reply tagged with the action name, still wrapped by
			// response.
			return response(ctx, notfound(ctx, "categories"));
		} catch (Exception ex) {
			Trace.error(this, ex);
			return handleException(ex, ctx);
		} finally {
			// The finally block closes the timer on a normal return and after handleException
			// alike.
			timeEnd("categories");
		}
	};

	/**
	 * This runs the same pipeline as categories, calling search(Context). The name passed to time
	 * and timeEnd must match so the timer pairs up.
	 */
	public Action search = (ctx) -> {
		if (isOptional(ctx)) {
			return RecordSet.emptyMap();
		}
		time("search");
		try {
			info("@@search");
			log(ctx, "search");
			validate(ctx);
			Object info = search(ctx);
			if (info != null)
				return response(ctx, info);
			return response(ctx, notfound(ctx, "search"));
		} catch (Exception ex) {
			Trace.error(this, ex);
			return handleException(ex, ctx);
		} finally {
			timeEnd("search");
		}
	};

	/**
	 * This runs the same pipeline, calling insert(Context); a null result is reported as not
	 * found.
	 */
	public Action insert = (ctx) -> {
		if (isOptional(ctx)) {
			return RecordSet.emptyMap();
		}
		time("insert");
		try {
			info("@@insert");
			log(ctx, "insert");
			validate(ctx);
			Object info = insert(ctx);
			if (info != null)
				return response(ctx, info);
			return response(ctx, notfound(ctx, "insert"));
		} catch (Exception ex) {
			Trace.error(this, ex);
			return handleException(ex, ctx);
		} finally {
			timeEnd("insert");
		}
	};

	/**
	 * This runs the same pipeline, calling retrieve(Context).
	 */
	public Action retrieve = (ctx) -> {
		if (isOptional(ctx)) {
			return RecordSet.emptyMap();
		}
		time("retrieve");
		try {
			info("@@retrieve");
			log(ctx, "retrieve");
			validate(ctx);
			Object info = retrieve(ctx);
			if (info != null)
				return response(ctx, info);
			return response(ctx, notfound(ctx, "retrieve"));
		} catch (Exception ex) {
			Trace.error(this, ex);
			return handleException(ex, ctx);
		} finally {
			timeEnd("retrieve");
		}
	};

	/**
	 * This runs the same pipeline, calling update(Context); a null result is reported as not
	 * found.
	 */
	public Action update = (ctx) -> {
		if (isOptional(ctx)) {
			return RecordSet.emptyMap();
		}
		time("update");
		try {
			info("@@update");
			log(ctx, "update");
			validate(ctx);
			Object info = update(ctx);
			if (info != null)
				return response(ctx, info);
			return response(ctx, notfound(ctx, "update"));
		} catch (Exception ex) {
			Trace.error(this, ex);
			return handleException(ex, ctx);
		} finally {
			timeEnd("update");
		}
	};

	/**
	 * This runs the same pipeline, calling delete(Context).
	 */
	public Action delete = (ctx) -> {
		if (isOptional(ctx)) {
			return RecordSet.emptyMap();
		}
		time("delete");
		try {
			info("@@delete");
			log(ctx, "delete");
			validate(ctx);
			Object info = delete(ctx);
			if (info != null)
				return response(ctx, info);
			return response(ctx, notfound(ctx, "delete"));
		} catch (Exception ex) {
			Trace.error(this, ex);
			return handleException(ex, ctx);
		} finally {
			timeEnd("delete");
		}
	};

	/**
	 * This runs the same pipeline, calling collect(Context).
	 */
	public Action collect = (ctx) -> {
		if (isOptional(ctx)) {
			return RecordSet.emptyMap();
		}
		time("collect");
		try {
			info("@@collect");
			log(ctx, "collect");
			validate(ctx);
			Object info = collect(ctx);
			if (info != null)
				return response(ctx, info);
			return response(ctx, notfound(ctx, "collect"));
		} catch (Exception ex) {
			Trace.error(this, ex);
			return handleException(ex, ctx);
		} finally {
			timeEnd("collect");
		}
	};

	/**
	 * This runs the same pipeline, calling find(Context).
	 */
	public Action find = (ctx) -> {
		if (isOptional(ctx)) {
			return RecordSet.emptyMap();
		}
		time("find");
		try {
			info("@@find");
			log(ctx, "find");
			validate(ctx);
			Object info = find(ctx);
			if (info != null)
				return response(ctx, info);
			return response(ctx, notfound(ctx, "find"));
		} catch (Exception ex) {
			Trace.error(this, ex);
			return handleException(ex, ctx);
		} finally {
			timeEnd("find");
		}
	};

	/**
	 * This runs the same pipeline, calling list(Context).
	 */
	public Action list = (ctx) -> {
		if (isOptional(ctx)) {
			return RecordSet.emptyMap();
		}
		time("list");
		try {
			info("@@list");
			log(ctx, "list");
			validate(ctx);
			Object info = list(ctx);
			if (info != null)
				return response(ctx, info);
			return response(ctx, notfound(ctx, "list"));
		} catch (Exception ex) {
			Trace.error(this, ex);
			return handleException(ex, ctx);
		} finally {
			timeEnd("list");
		}
	};

	/**
	 * This runs the same pipeline, calling get(Context); BaseSurfer repeats this action on its
	 * own.
	 */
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

	/**
	 * This runs the same pipeline, calling remove(Context).
	 */
	public Action remove = (ctx) -> {
		if (isOptional(ctx)) {
			return RecordSet.emptyMap();
		}
		time("remove");
		try {
			info("@@remove");
			log(ctx, "remove");
			validate(ctx);
			Object info = remove(ctx);
			if (info != null)
				return response(ctx, info);
			return response(ctx, notfound(ctx, "remove"));
		} catch (Exception ex) {
			Trace.error(this, ex);
			return handleException(ex, ctx);
		} finally {
			timeEnd("remove");
		}
	};

	/**
	 * This runs the same pipeline, calling execute(Context).
	 */
	public Action execute = (ctx) -> {
		if (isOptional(ctx)) {
			return RecordSet.emptyMap();
		}
		time("execute");
		try {
			info("@@execute");
			log(ctx, "execute");
			validate(ctx);
			Object info = execute(ctx);
			if (info != null)
				return response(ctx, info);
			return response(ctx, notfound(ctx, "execute"));
		} catch (Exception ex) {
			Trace.error(this, ex);
			return handleException(ex, ctx);
		} finally {
			timeEnd("execute");
		}
	};

}
