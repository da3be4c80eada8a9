/*
 * Provides the default data handler on top of DbScheme. Context-level entry points check the model
 * config, call exposeFunctional, and pass exposeData's tree to overridable doX hooks. The hooks
 * default to notImplementation. It also builds DataTable results through chained overloads and
 * turns objects into formatted maps.
 */
package com.fs.db;

import com.fs.api.interfaces.TokenKeyable;
import com.fs.db.interfaces.ModelInterface;
import com.fs.spi.DataTable;
import com.fs.spi.Formatter;
import com.fs.spi.FormatterInterface;

import io.datatree.Promise;
import io.datatree.Tree;

import java.util.LinkedHashMap;
import java.util.Map;

import services.moleculer.context.Context;
import services.moleculer.service.Service;

public class BaseHandler extends DbScheme {

	public BaseHandler() {
		super();
	}

	public BaseHandler(ModelInterface model) {
		super(model);
	}

	public BaseHandler(Service service) {
		super(service);
	}

	public BaseHandler(Service service, ModelInterface model) {
		super(service, model);
	}

	public BaseHandler(Service service, ModelInterface model, TokenKeyable token) {
		super(service, model, token);
	}

	/**
	 * The context overload ignores the context and delegates, so subclasses may override either
	 * form.
	 */
	protected <T> T doCategories(Context context, Tree params) throws Exception {
		return doCategories(params);
	}

	protected <T> T doCategories(Tree params) throws Exception {
		return (T) notImplementation();
	}

	protected <T> T doGet(Context context, Tree params) throws Exception {
		return doGet(params);
	}

	/**
	 * Required fields for "get" are checked before doGetting, so overriding doGetting keeps that
	 * validation.
	 */
	protected <T> T doGet(Tree params) throws Exception {
		validateRequireFields(params, "get");
		return doGetting(params);
	}

	protected <T> T doGetting(Tree params) throws Exception {
		return (T) notImplementation();
	}

	/**
	 * Without a service or broker, this returns an already-resolved Promise instead of
	 * dispatching.
	 */
	public Promise call(String serviceName, Tree params) {
		if (getService() != null && getService().getBroker() != null) {
			return getService().getBroker().call(serviceName, params);
		} else {
			return Promise.resolve();
		}
	}

	/**
	 * Like get, this calls exposeFunctional with "get", then passes the exposed tree to
	 * doCategories. An invalid model config yields null.
	 */
	public <T> T categories(Context context) throws Exception {
		if (isValidModelConfig()) {
			exposeFunctional(context, getModel(), "get");
			return doCategories(context, exposeData(context));
		}
		return null;
	}

	public <T> T categories(Tree params) throws Exception {
		return doCategories(params);
	}

	/**
	 * Each shorter overload passes null for the next argument, ending with renderer, metaset and
	 * error all null.
	 */
	public DataTable<Map<String, Object>> createDataTable(String action, Map<String, Object> dataset) throws Exception {
		return createDataTable(action, dataset, null);
	}

	public DataTable<Map<String, Object>> createDataTable(String action, Map<String, Object> dataset, Map<String, Object> entity) throws Exception {
		return createDataTable(action, dataset, entity, null);
	}

	public DataTable<Map<String, Object>> createDataTable(String action, Map<String, Object> dataset, Map<String, Object> entity, String renderer) throws Exception {
		return createDataTable(action, dataset, entity, renderer, null);
	}

	public DataTable<Map<String, Object>> createDataTable(String action, Map<String, Object> dataset, Map<String, Object> entity, String renderer, Map<String, Object> metaset) throws Exception {
		return createDataTable(action, dataset, entity, renderer, metaset, null);
	}

	public DataTable<Map<String, Object>> createDataTable(String action, Map<String, Object> dataset, Map<String, Object> entity, String renderer, Map<String, Object> metaset, String error) throws Exception {
		return new DataTable<Map<String, Object>>(action, dataset, entity, renderer, metaset, error);
	}

	/**
	 * When entity is a Map<String, Object>, Java picks the more specific Map overloads above
	 * instead of this generic chain.
	 */
	public <T> DataTable<T> createDataTable(String action, Map<String, Object> dataset, T entity) throws Exception {
		return createDataTable(action, dataset, entity, null);
	}

	public <T> DataTable<T> createDataTable(String action, Map<String, Object> dataset, T entity, String renderer) throws Exception {
		return createDataTable(action, dataset, entity, renderer, null);
	}

	public <T> DataTable<T> createDataTable(String action, Map<String, Object> dataset, T entity, String renderer, Map<String, Object> metaset) throws Exception {
		return createDataTable(action, dataset, entity, renderer, metaset, null);
	}

	public <T> DataTable<T> createDataTable(String action, Map<String, Object> dataset, T entity, String renderer, Map<String, Object> metaset, String error)
			throws Exception {
		return new DataTable<T>(action, dataset, entity, renderer, metaset, error);
	}

	/**
	 * This returns null when the model config is invalid, and does no exposing in that case.
	 */
	public <T> T get(Context context) throws Exception {
		if (isValidModelConfig()) {
			exposeFunctional(context, getModel(), "get");
			return doGet(context, exposeData(context));
		}
		return null;
	}

	public <T> T get(Tree params) throws Exception {
		return doGet(params);
	}

	public Map<String, Object> transformData(Object obj) throws Exception {
		return transformData(obj, null);
	}

	/**
	 * This returns null when objectToMap gives null, and an empty LinkedHashMap for an empty map.
	 * Otherwise each value is replaced by formatter.format(key, value, obj) in the map's iteration
	 * order, so {a=1} becomes {a=format("a", 1, obj)}. A null formatter defaults to a new
	 * Formatter.
	 */
	public Map<String, Object> transformData(Object obj, FormatterInterface formatter) throws Exception {
		Map<String, Object> result = null;
		Map<String, Object> map = objectToMap(obj);
		if (map != null) {
			result = new LinkedHashMap<>();
			if (!map.isEmpty()) {
				if (formatter == null) {
					formatter = new Formatter();
				}
				for (Map.Entry<String, Object> e : map.entrySet()) {
					result.put(e.getKey(), formatter.format(e.getKey(), e.getValue(), obj));
				}
				return result;
			}
		}
		return result;
	}
}
