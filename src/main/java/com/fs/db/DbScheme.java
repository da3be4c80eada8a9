/*
 * Holds what a handler works with: a service, a model giving the table name and connection
 * section, and the caller's token, set through the constructors or init. When the token must come
 * from the request, init(service, params) has to run before getToken is read. Connections are
 * opened fresh through DriverManager from the section the model's alias picks, and result sets are
 * read either into ordered maps per row or into instances of an annotated row class.
 * exposeFunctional asks PermitHandler about the request and refuses with 403 when it is not valid.
 * The lookup and list hooks answer null until a handler overrides them.
 */
package com.fs.db;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fs.api.BaseServe;
import com.fs.api.BaseSupply;
import com.fs.api.VerifyException;
import com.fs.api.interfaces.TokenKeyable;
import com.fs.bean.misc.Trace;
import com.fs.db.handler.PermitHandler;
import com.fs.db.handler.UserTokenHandler;
import com.fs.db.interfaces.DbColumn;
import com.fs.db.interfaces.FieldSet;
import com.fs.db.interfaces.ModelInterface;
import com.fs.db.util.SettingConfig;
import com.fs.spi.RecordSet;
import com.fs.spi.TrackingInfo;
import com.fs.spi.ValidateInfo;

import io.datatree.Tree;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;

import services.moleculer.context.Context;
import services.moleculer.service.Service;

/**
 * Base of the handlers: the service and model they serve, the caller's token, the connections by
 * section of setting_config.json "databases", and result sets read into rows.
 */
public class DbScheme {

	/**
	 * Only objectToMap uses this mapper.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private Service service;

	private ModelInterface model;

	private TokenKeyable token;

	public DbScheme() {
	}

	public DbScheme(ModelInterface model) {
		this.model = model;
	}

	public DbScheme(Service service) {
		this.service = service;
	}

	public DbScheme(Service service, ModelInterface model) {
		this.service = service;
		this.model = model;
	}

	public DbScheme(Service service, ModelInterface model, TokenKeyable token) {
		this(service, model);
		this.token = token;
	}

	public void init(Service service) {
		this.service = service;
	}

	/**
	 * The caller's token is the tusertoken row of the request's authtoken, else none.
	 */
	public void init(Service service, Tree params) throws Exception {
		init(service);
		String authtoken = new BaseSupply().getAuthToken(params);
		// A missing or blank authtoken leaves the token null without a query; otherwise the token
		// is whatever UserTokenHandler returns for it.
		this.token = authtoken == null || authtoken.trim().length() == 0 ? null : new UserTokenHandler().getUserToken(authtoken);
	}

	public Service getService() {
		return service;
	}

	public ModelInterface getModel() {
		return model;
	}

	public TokenKeyable getToken() {
		return token;
	}

	public boolean isValidModelConfig() {
		// A name of only spaces counts as missing, so a model named "  " is not valid.
		return getModel() != null && getModel().getName() != null && getModel().getName().trim().length() > 0;
	}

	public Tree exposeData(Context context) throws Exception {
		// The service's exposeData is preferred so that an override there also reshapes the data a
		// handler checks.
		if (service instanceof BaseServe) return ((BaseServe) service).exposeData(context);
		return new BaseSupply().exposeData(context);
	}

	public void exposeFunctional(Context context, ModelInterface model, String functional) throws Exception {
		PermitHandler handler = new PermitHandler();
		handler.init(service);
		ValidateInfo vi = handler.validatePermission(exposeData(context), model, functional);
		// handleException turns this into HTTP 403 with head errorcode "-16003".
		if (!vi.isValid()) throw new VerifyException("Permission denied (" + functional + ")", 403, -16003);
	}

	protected ValidateInfo validateRequireFields(Tree params, String action) throws Exception {
		return new ValidateInfo(true);
	}

	/**
	 * Invalid when a name is missing or blank: its info is the first such name.
	 */
	public ValidateInfo validateParameters(Tree params, String... names) {
		// Names are checked in order, so with "userid" blank and "progid" missing the info is
		// "userid".
		for (String name : names) {
			String value = params.get(name, (String) null);
			if (value == null || value.trim().length() == 0) {
				ValidateInfo vi = new ValidateInfo(false);
				vi.info = name;
				return vi;
			}
		}
		return new ValidateInfo(true);
	}

	/**
	 * A list parameter, or comma-separated text; null when absent or blank.
	 */
	public String[] getParameterArray(Tree params, String name) {
		Tree node = params.get(name);
		if (node == null || node.isNull()) return null;
		// List elements are converted to strings one by one.
		if (node.isList() || node.isArray()) return node.asList(String.class).toArray(new String[0]);
		String text = node.asString();
		if (text == null || text.trim().length() == 0) return null;
		// For example, "p1, p2 ,p3" gives p1, p2 and p3; a trailing comma adds nothing, but
		// "p1,,p2" keeps an empty middle value.
		String[] values = text.split(",");
		for (int i = 0; i < values.length; i++) values[i] = values[i].trim();
		return values;
	}

	public Object notImplementation() {
		return null;
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> objectToMap(Object obj) {
		if (obj == null) return null;
		// A Map is returned as the same instance; any other object goes through Jackson into a new
		// map.
		if (obj instanceof Map) return (Map<String, Object>) obj;
		return MAPPER.convertValue(obj, Map.class);
	}

	protected <T> T doLookup(Tree params) throws Exception {
		// A null cast to T fits any T, so every hook answers null until it is overridden.
		return (T) notImplementation();
	}

	protected <T> T doLookupList(Tree params) throws Exception {
		return (T) notImplementation();
	}

	protected <T> T doRetrieving(Tree params) throws Exception {
		return (T) notImplementation();
	}

	protected <T> T doList(Tree params) throws Exception {
		return (T) notImplementation();
	}

	public <T> T list(Tree params) throws Exception {
		return doList(params);
	}

	/**
	 * The connection of a "databases" section; a section not listed uses DEFAULT.
	 */
	public Connection getConnection(String section) throws Exception {
		JSONObject databases = (JSONObject) SettingConfig.getObject("databases");
		if (databases == null) throw new IllegalStateException("No databases in setting_config.json");
		JSONObject db = (JSONObject) databases.get(section);
		if (db == null) db = (JSONObject) databases.get("DEFAULT");
		// The caller owns the returned connection and must close it; a new one is opened on each
		// call.
		return DriverManager.getConnection((String) db.get("url"), (String) db.get("user"), (String) db.get("password"));
	}

	public Connection getPrivateConnection() throws Exception {
		// The model's alias section is DEFAULT unless it was set.
		return getConnection(getModel().getAlias().privateAlias());
	}

	public RecordSet<Map<String, Object>> createRecordSet(ResultSet rs) throws Exception {
		ResultSetMetaData md = rs.getMetaData();
		List<Map<String, Object>> rows = new ArrayList<>();
		while (rs.next()) {
			Map<String, Object> row = new LinkedHashMap<>();
			// Keys are the column labels as the driver gives them, so SQL aliases become the keys;
			// the map keeps select order, and a repeated label keeps the later column's value.
			for (int i = 1; i <= md.getColumnCount(); i++) row.put(md.getColumnLabel(i), rs.getObject(i));
			rows.add(row);
		}
		return new RecordSet<>(rows);
	}

	/**
	 * Rows as the model class: each DbColumn field set from its column, then fetchResult.
	 */
	public <T> RecordSet<T> createRecordSet(ResultSet rs, Class<T> clazz) throws Exception {
		ResultSetMetaData md = rs.getMetaData();
		Set<String> columns = new HashSet<>();
		// Labels are lowercased so that DbColumn names match regardless of case.
		for (int i = 1; i <= md.getColumnCount(); i++) columns.add(md.getColumnLabel(i).toLowerCase());
		List<T> rows = new ArrayList<>();
		while (rs.next()) {
			// The row class needs a no-argument constructor.
			T row = clazz.getDeclaredConstructor().newInstance();
			for (Field field : clazz.getDeclaredFields()) {
				DbColumn column = field.getAnnotation(DbColumn.class);
				// Fields without DbColumn, or whose column is not in the result, keep their
				// default value.
				if (column == null || !columns.contains(column.name().toLowerCase())) continue;
				field.setAccessible(true);
				// A primitive long is read with getLong, which gives 0 for SQL NULL; other types
				// use JDBC's typed getObject.
				Object value = field.getType() == long.class ? rs.getLong(column.name()) : rs.getObject(column.name(), field.getType());
				field.set(row, value);
			}
			// fetchResult runs after the annotated fields, while the cursor is still on the same
			// row, so it can fill or override the rest.
			if (row instanceof FieldSet) ((FieldSet) row).fetchResult(rs);
			rows.add(row);
		}
		return new RecordSet<>(rows);
	}

	public TrackingInfo trackingInfo(String method) {
		TrackingInfo info = new TrackingInfo();
		// Tracker is the service's name and model the table name, each null when absent.
		info.setTracker(service == null ? null : service.getName());
		info.setModel(isValidModelConfig() ? getModel().getName() : null);
		info.setMethod(method);
		return info;
	}

	public void info(Object message) {
		Trace.info(this, message);
	}

	public void debug(Object message) {
		Trace.info(this, message);
	}

	public void error(Throwable error) {
		Trace.error(this, error);
	}

}
