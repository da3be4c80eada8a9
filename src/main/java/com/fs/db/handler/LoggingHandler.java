/*
 * Writes one audit row per request into the tuserlog table on the LOGGER alias, doing the database
 * work on a separate thread so the caller is not held up. insert checks the model configuration
 * and hands off to doInsert, which stores the Context in a field and starts a thread whose run
 * calls the no-argument performInsert. That method fills in tracking info and its token from the
 * stored state. The two-argument overload then opens a private connection, and the three-argument
 * one builds the parameterised insert from the user token, request meta and params. The context
 * and trackingInfo fields are the state shared between the calling thread and the logging thread,
 * so they must be set before startInsert.
 */
package com.fs.db.handler;

import com.fs.api.BaseSupply;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.db.BaseHandler;
import com.fs.db.DbAlias;
import com.fs.db.DbModel;
import com.fs.spi.RecordSet;
import com.fs.spi.TrackingInfo;

import io.datatree.Tree;

import java.sql.Connection;
import java.sql.Timestamp;

import services.moleculer.context.Context;

public class LoggingHandler extends BaseHandler implements Runnable {

	//-------------------------------------------------------------------------
	// members
	//-------------------------------------------------------------------------

	private TrackingInfo trackingInfo;

	/**
	 * Context whose params and meta get logged; set by doInsert before the thread starts and
	 * cleared by run after a successful write.
	 */
	private Context context;

	//-------------------------------------------------------------------------
	// constructor
	//-------------------------------------------------------------------------

	public LoggingHandler() {
		// Binds the handler to the tuserlog table reached through the LOGGER alias;
		// getModel().getName() later supplies the table name in the insert statement.
		super(new DbModel("tuserlog", new DbAlias("LOGGER")));
	}

	//-------------------------------------------------------------------------
	// methods
	//-------------------------------------------------------------------------

	protected RecordSet<Object> doInsert(Context context, Tree params) throws Exception {

		// is context undefined ?
		if (context == null) {
			// nothing to do ..
			return RecordSet.emptySet();
		}

		//
		// queue for logging
		//
		setContext(context);

		// create logging thread
		startInsert();

		// Returns an empty set at once because the row is written later on the logging thread, so
		// callers get no row count or error from the write itself.
		return RecordSet.emptySet();
	}

	//-------------------------------------------------------------------------
	// methods
	//-------------------------------------------------------------------------

	public Context getContext() {
		return context;
	}

	public TrackingInfo getTrackingInfo() {
		return trackingInfo;
	}

	public RecordSet<Object> insert(Context context) throws Exception {

		// When the model configuration is not valid, nothing is queued and no thread starts.
		if (isValidModelConfig())
			return doInsert(context, context.params);
		else
			return RecordSet.emptySet();
	}

	public int performInsert() throws Exception {

		// is context undefined ?
		if (getContext() == null) {
			// nothing to do ..
			return 0;
		}

		// get incoming parameters
		Tree params = context.params;

		// get tracker
		TrackingInfo info = getTrackingInfo();
		// With no tracking info set through setTrackingInfo, one is built for the "insert" action.
		if (info == null) {
			info = trackingInfo("insert");
		}

		// tracker token undefined ?
		if (info.getToken() == null) {
			// get authentication token
			BaseSupply base = new BaseSupply();
			// The token is looked up only when the tracker lacks one, so a token already on the
			// tracker is kept.
			String authtoken = base.getAuthToken(context.params);
			// set token
			info.setToken(authtoken);
		}

		// perform insert
		return performInsert(params, info);
	}

	public int performInsert(Connection connection, Tree params, TrackingInfo info) throws Exception {

		// is tracker undefined ?
		if (info == null) {
			// Same fallback as the no-argument overload, so callers may pass null.
			info = trackingInfo("insert");
		}

		Timestamp curtime = BeanUtility.getCurrentTimestamp();
		// Each user field falls back to null when no token is bound to the handler, so requests
		// without a user are still logged.
		String useruuid = getToken() == null ? null : getToken().getKeyid();
		String userid = getToken() == null ? null : getToken().getUserid();
		String site = getToken() == null ? null : getToken().getSite();
		Tree meta = params.getMeta();
		// Meta values are copied into locals here because the meta node is removed below, before
		// the params are serialized.
		String ip = meta.get("address", (String) null);
		String url = meta.get("path", (String) null);
		Tree headers = meta.get("headers");
		String header = headers == null ? null : headers.toString();

		// remove tracking info
		params.remove("info");

		// remove meta information
		meta.remove();

		KnSQL sql = new KnSQL(this);
		sql.append("insert into ");
		sql.append(getModel().getName());
		sql.append("(seqno,curtime,useralias,userid,site,progid,handler,action,remark,token,address,paths,headers,requests,contents) ");
		sql.append("values(");
		sql.append("?seqno,");
		sql.append("?curtime,");
		sql.append("?useralias,");
		sql.append("?userid,");
		sql.append("?site,");
		sql.append("?progid,");
		sql.append("?handler,");
		sql.append("?action,");
		sql.append("?remark,");
		sql.append("?token,");
		sql.append("?address,");
		sql.append("?paths,");
		sql.append("?headers,");
		sql.append("?requests,");
		sql.append("?contents)");
		// seqno is the timestamp in milliseconds, e.g. a curtime of 1500 ms since the epoch gives
		// seqno 1500.
		sql.setParameter("seqno", curtime.getTime());
		sql.setParameter("curtime", curtime);
		sql.setParameter("useralias", useruuid);
		sql.setParameter("userid", userid);
		sql.setParameter("site", site);
		sql.setParameter("progid", info.getTracker());
		sql.setParameter("handler", info.getModel());
		sql.setParameter("action", info.getMethod());
		sql.setParameter("remark", info.getRemark());
		sql.setParameter("token", info.getToken());
		sql.setParameter("address", ip);
		sql.setParameter("paths", url);
		sql.setParameter("headers", header);
		// Taken after "info" and the meta node are removed, so the requests column holds only the
		// remaining request parameters.
		sql.setParameter("requests", params.toString());
		sql.setParameter("contents", info.getInfo() == null ? null : info.getInfo().toString());

		// perform insert to user audit log
		return sql.executeUpdate(connection);
	}

	public int performInsert(Tree params, TrackingInfo info) throws Exception {

		// get connection
		try (Connection connection = getPrivateConnection()) {
			// The connection is closed by try-with-resources after the single insert, whether it
			// succeeds or throws.
			return performInsert(connection, params, info);
		}
	}

	@Override
	public void run() {

		try {
			// perform insert
			performInsert();

			// Fields are cleared only after a successful insert; if performInsert throws, the
			// error goes to Trace and the old context and tracking info stay in place.
			trackingInfo = null;
			context = null;

		} catch (Exception ex) {
			// error
			Trace.error(this, ex);
		}
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setTrackingInfo(TrackingInfo trackingInfo) {
		this.trackingInfo = trackingInfo;
	}

	/**
	 * Each call starts a new thread running this same instance, so every such thread reads the
	 * same context and trackingInfo fields.
	 */
	public void startInsert() {

		// create logging thread
		Thread thread = new Thread(this, "LoggingHandlerThread");

		// start thread
		thread.start();
	}

}
