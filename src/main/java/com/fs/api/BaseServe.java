/*
 * Serves moleculer actions whose answer is always a Tree carrying an APIModel head in its meta.
 * Each public verb such as get or search reads the request through exposeData and passes it to the
 * matching do* hook, which a subclass overrides. response turns a hook's result into a tree and
 * attaches a head naming this service and the action's last name segment. notfound and
 * handleException build trees that already carry their head, and response passes those through
 * untouched. The timers are keyed per thread, so time and timeEnd must run on the same thread.
 */
package com.fs.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fs.api.util.APIModel;
import com.fs.bean.misc.Trace;
import com.fs.spi.TrackingInfo;

import io.datatree.Tree;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import services.moleculer.context.Context;
import services.moleculer.service.Service;

/**
 * Base of every service: the steps each action takes (optional check, timer, tracking,
 * validation) and the shape of its answer, a JSON tree with its head in meta "head".
 */
public class BaseServe extends Service {

	/**
	 * One mapper serves response and every error head; dates are written as ISO text rather than
	 * epoch numbers.
	 */
	protected static final ObjectMapper MAPPER = new ObjectMapper().disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

	/**
	 * Start times are keyed "name@threadId", for example "lookup@42", so concurrent calls of one
	 * action keep separate entries.
	 */
	private final Map<String, Long> timers = new ConcurrentHashMap<>();

	public BaseServe(String name) {
		super(name);
	}

	/**
	 * A CORS preflight: the gateway marks an OPTIONS request with meta $statusCode 204.
	 */
	public boolean isOptional(Context context) {
		return "204".equals(context.params.getMeta().get("$statusCode", ""));
	}

	public void time(String name) {
		// If the same name is timed twice on one thread without timeEnd, the later start replaces
		// the earlier one.
		timers.put(name + "@" + Thread.currentThread().getId(), System.currentTimeMillis());
	}

	public void timeEnd(String name) {
		// The entry is removed so it does not linger; a timeEnd with no matching time finds null
		// and logs nothing.
		Long start = timers.remove(name + "@" + Thread.currentThread().getId());
		if (start != null) {
			info(name + " elapsed " + (System.currentTimeMillis() - start) + " ms");
		}
	}

	public void info(Object message) {
		Trace.info(this, message);
	}

	public void log(Context context, String action) {
		info("log: " + this.name + "." + action);
		// track is empty here, so this only logs unless a subclass overrides track to record the
		// TrackingInfo.
		track(context, trackingInfo(action));
	}

	protected void track(Context context, TrackingInfo info) {
	}

	/**
	 * Both tracker and model are the service name here, whereas DbScheme's trackingInfo uses the
	 * model's table name.
	 */
	public TrackingInfo trackingInfo(String method) {
		TrackingInfo info = new TrackingInfo();
		info.setTracker(this.name);
		info.setModel(this.name);
		info.setMethod(method);
		return info;
	}

	/**
	 * A hook for subclasses: throw to refuse the request.
	 */
	public void validate(Context context) throws Exception {
	}

	/**
	 * BaseSupply returns context.params itself; override this to reshape request data for every
	 * verb and for the handlers that call it.
	 */
	public Tree exposeData(Context context) throws Exception {
		return new BaseSupply().exposeData(context);
	}

	public String getAuthToken(Context context) {
		return new BaseSupply().getAuthToken(context.params);
	}

	/**
	 * The result as a tree of maps and lists, its head in meta "head". A tree that already holds
	 * a head (notfound, handleException) is answered as it is.
	 */
	public Tree response(Context context, Object info) throws Exception {
		// A head already in meta means the answer is finished; building a new head would replace
		// an error head with a success one.
		if (info instanceof Tree && ((Tree) info).getMeta().get("head") != null) {
			return (Tree) info;
		}
		// Beans, maps and lists go through Jackson into plain maps and lists that Tree can wrap; a
		// Tree is unwrapped to its object first.
		Object value = info instanceof Tree ? ((Tree) info).asObject() : MAPPER.convertValue(info, Object.class);
		Tree result = toTree(value);
		APIModel head = createHead(context);
		// For a list, records is its size; otherwise it is the map's "records" value or 0, so
		// three rows give 3 and a map without that key gives 0.
		head.composeComplete(result.isList() ? result.size() : result.get("records", 0));
		// The head becomes a map of its Lombok getters: model, method, errorcode "0", errorflag
		// "N", errordesc and records.
		result.getMeta().putObject("head", MAPPER.convertValue(head, Map.class));
		return result;
	}

	@SuppressWarnings("unchecked")
	private static Tree toTree(Object value) {
		if (value instanceof Map) return new Tree((Map<String, Object>) value);
		if (value instanceof Collection) return new Tree((Collection<Object>) value);
		// A scalar result becomes the value of the root node itself.
		return new Tree().setObject(value);
	}

	private APIModel createHead(Context context) {
		APIModel head = new APIModel();
		// The method is the text after the last dot, so "data.lookup" gives "lookup"; a name
		// without a dot makes lastIndexOf -1 and keeps the whole name.
		String method = context.name == null ? null : context.name.substring(context.name.lastIndexOf('.') + 1);
		head.obtain(this.name, method);
		return head;
	}

	/**
	 * Error answers have an empty body; only the head, with errorflag "Y", says what went wrong.
	 */
	private Tree errorTree(Context context, String errorcode, String errordesc) {
		APIModel head = createHead(context);
		head.composeError(errorcode, errordesc);
		Tree result = new Tree();
		result.getMeta().putObject("head", MAPPER.convertValue(head, Map.class));
		return result;
	}

	public Tree notfound(Context context, String action) {
		// For example, action lookup of service data gives the description "Not found
		// (data.lookup)".
		return errorTree(context, "-16004", "Not found (" + this.name + "." + action + ")");
	}

	/**
	 * The error head with the exception's code and text; the HTTP status is the AppException's,
	 * else 500.
	 */
	public Tree handleException(Exception ex, Context context) {
		AppException ae = ex instanceof AppException ? (AppException) ex : null;
		// An exception that is not an AppException gets code "-1"; a null message falls back to
		// toString, so a bare NullPointerException reports its class name.
		Tree result = errorTree(context, ae == null ? "-1" : ae.getCode(), ex.getMessage() == null ? ex.toString() : ex.getMessage());
		// A VerifyException built with 403 answers HTTP 403; anything else is 500.
		result.getMeta().put("$statusCode", ae == null ? 500 : ae.getStatus());
		return result;
	}

	/**
	 * Each verb reads the data once and hands it to its hook, so an exposeData override shapes
	 * every verb the same way.
	 */
	public Object categories(Context context) throws Exception { return doCategories(context, exposeData(context)); }
	public Object search(Context context) throws Exception { return doSearch(context, exposeData(context)); }
	public Object insert(Context context) throws Exception { return doInsert(context, exposeData(context)); }
	public Object retrieve(Context context) throws Exception { return doRetrieve(context, exposeData(context)); }
	public Object update(Context context) throws Exception { return doUpdate(context, exposeData(context)); }
	public Object delete(Context context) throws Exception { return doDelete(context, exposeData(context)); }
	public Object collect(Context context) throws Exception { return doCollect(context, exposeData(context)); }
	public Object find(Context context) throws Exception { return doFind(context, exposeData(context)); }
	public Object list(Context context) throws Exception { return doList(context, exposeData(context)); }
	public Object get(Context context) throws Exception { return doGet(context, exposeData(context)); }
	public Object remove(Context context) throws Exception { return doRemove(context, exposeData(context)); }
	public Object execute(Context context) throws Exception { return doExecute(context, exposeData(context)); }
	public Object category(Context context) throws Exception { return doCategory(context, exposeData(context)); }

	// Null answers the not-found payload: a service overrides the ones it implements.
	protected Object doCategories(Context context, Tree params) throws Exception { return null; }
	protected Object doSearch(Context context, Tree params) throws Exception { return null; }
	protected Object doInsert(Context context, Tree params) throws Exception { return null; }
	protected Object doRetrieve(Context context, Tree params) throws Exception { return null; }
	protected Object doUpdate(Context context, Tree params) throws Exception { return null; }
	protected Object doDelete(Context context, Tree params) throws Exception { return null; }
	protected Object doCollect(Context context, Tree params) throws Exception { return null; }
	protected Object doFind(Context context, Tree params) throws Exception { return null; }
	protected Object doList(Context context, Tree params) throws Exception { return null; }
	protected Object doGet(Context context, Tree params) throws Exception { return null; }
	protected Object doRemove(Context context, Tree params) throws Exception { return null; }
	protected Object doExecute(Context context, Tree params) throws Exception { return null; }
	protected Object doCategory(Context context, Tree params) throws Exception { return null; }
	protected Object doLists(Context context, Tree params) throws Exception { return null; }

}
