/*
 * Reads program permissions granted to a user through group membership and turns them into
 * per-program maps of permission name to flag. doRetrieving resolves the user id and program ids
 * from the request and calls performRetrieving, which joins tusergrp with tpperm. doGetting groups
 * those rows by program id, marks each requested program that had rows as launchable, and gives
 * each requested program without rows the all-false DEFAULT_PERMITS set. doList reshapes that map
 * into a list of TPermitInfo objects, and validateRequireFields rejects requests with no progid
 * parameter.
 */
package com.fs.db.handler;

import com.fs.api.VerifyException;
import com.fs.bean.misc.KnSQL;
import com.fs.db.BaseHandler;
import com.fs.db.DbModel;
import com.fs.db.interfaces.ModelInterface;
import com.fs.db.model.TKeyPair;
import com.fs.db.model.TPermitInfo;
import com.fs.db.model.TPpermInfo;
import com.fs.spi.RecordSet;
import com.fs.spi.ValidateInfo;

import io.datatree.Tree;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PermitHandler extends BaseHandler {

	/**
	 * Fallback permission set for a requested program with no tpperm rows; LinkedHashMap keeps the
	 * listed order, so callers see the names in the same order each time. Every value is false,
	 * launch included.
	 */
	public static final Map<String, Boolean> DEFAULT_PERMITS;

	static {
		DEFAULT_PERMITS = new LinkedHashMap<String, Boolean>();
		DEFAULT_PERMITS.put("all", false);
		DEFAULT_PERMITS.put("insert", false);
		DEFAULT_PERMITS.put("retrieve", false);
		DEFAULT_PERMITS.put("update", false);
		DEFAULT_PERMITS.put("delete", false);
		DEFAULT_PERMITS.put("import", false);
		DEFAULT_PERMITS.put("export", false);
		DEFAULT_PERMITS.put("launch", false);
		DEFAULT_PERMITS.put("print", false);
	}

	public PermitHandler() {
		super(new DbModel("tpperm"));
	}

	@Override
	protected Map<String, Map<String, Boolean>> doGetting(Tree params) throws Exception {

		// LinkedHashMap keeps program ids in the order their first rows arrive, and doList
		// preserves that order.
		Map<String, Map<String, Boolean>> results = //
				new LinkedHashMap<String, Map<String, Boolean>>();

		// get program ids
		Tree prg = params.get("progid");
		// progid may be a list or a comma-separated string; "a,b" becomes ["a","b"].
		List<String> programids = //
				prg.isList() ? prg.asList(String.class) : Arrays.asList(prg.asString().split(","));

		// retrieve records
		RecordSet<TPpermInfo> records = doRetrieving(params);

		// records found ?
		if (records != null && records.hasRows()) {

			for (TPpermInfo info : records.rows()) {
				if (info != null) {
					// get permits
					Map<String, Boolean> permits = results.get(info.getProgid());
					if (permits == null) {
						permits = new LinkedHashMap<String, Boolean>();
						results.put(info.getProgid(), permits);
					}
					// add permits
					permits.put(info.getPermname(), Boolean.parseBoolean(info.getPermvalue()));
				}
			}

		}

		// is list of program ids empty ?
		if (programids == null || programids.isEmpty()) {

			// nothing else to do
			return results;
		}

		// add permission for undefined program id
		for (String pid : programids) {

			// get permits
			Map<String, Boolean> permits = results.get(pid);

			// Example: progid "a,b" with one row (a, insert, "true") gives a = {insert:true,
			// launch:true}, and b gets the nine default names, all false.
			if (permits != null) {
				// allow permission for launching application
				permits.put("launch", true);
			} else {
				// add permits
				permits = new LinkedHashMap<String, Boolean>();
				results.put(pid, permits);
				// add the default permits
				for (Map.Entry<String, Boolean> entry : DEFAULT_PERMITS.entrySet()) {
					permits.put(entry.getKey(), entry.getValue());
				}
			}
		}

		// return result
		return results;
	}

	protected List<TPermitInfo<TKeyPair<Boolean>>> doList(Tree params) throws Exception {

		// Entries are built in the map's key order, and each program's pairs follow its map's
		// insertion order.
		List<TPermitInfo<TKeyPair<Boolean>>> results = new ArrayList<TPermitInfo<TKeyPair<Boolean>>>();
		TPermitInfo<TKeyPair<Boolean>> info;

		// get results from doGetting
		Map<String, Map<String, Boolean>> ds = doGetting(params);
		if (ds != null) {

			Iterator<String> it = ds.keySet().iterator();
			while (it.hasNext()) {

				String pid = it.next();
				info = new TPermitInfo<TKeyPair<Boolean>>(pid);

				Map<String, Boolean> dsv = ds.get(pid);
				if (dsv != null) {

					for (Map.Entry<String, Boolean> entry : dsv.entrySet()) {

						String key = entry.getKey();
						Boolean value = entry.getValue();

						info.getPermits().add(new TKeyPair<Boolean>(key, value));
					}
				}

				// A program whose map is null is still added, with an empty permit list.
				results.add(info);
			}
		}
		return results;
	}

	@Override
	protected RecordSet<TPpermInfo> doRetrieving(Tree params) throws Exception {

		// get program id
		Tree prg = params.get("progid");

		// get program id
		List<String> programids = //
				prg.isList() ? prg.asList(String.class) : Arrays.asList(prg.asString().split(","));

		// get user id
		String userid = params.get("userid", (String) null);
		// A blank userid in params falls back to the user of the bound token.
		if (userid == null || userid.trim().length() == 0) {
			// not found -- use current userid
			userid = getToken() != null ? getToken().getUserid() : null;
		}
		// Without a user or a program id there is nothing to query, so no connection is opened.
		if (userid == null || userid.trim().length() == 0 || programids == null || programids.isEmpty()) {
			return RecordSet.emptySet();
		}

		// get group id
		String groupid = params.get("groupid", (String) null);

		// convert List to String array
		String[] progids = new String[programids.size()];
		programids.toArray(progids); // convert list to array

		// connection required
		try (Connection connection = getPrivateConnection()) {
			// perform retrieving
			return performRetrieving(connection, userid, groupid, progids);
		}
	}

	@Override
	protected ValidateInfo validateRequireFields(Tree params, String action) throws Exception {

		// Only progid is required here; userid and groupid are optional and resolved in
		// doRetrieving.
		ValidateInfo vi = validateParameters(params, "progid");

		if (!vi.isValid())
			throw new VerifyException(new StringBuilder("Parameter not found (") //
					.append(vi.info) //
					.append(")") //
					.toString(), 406, -16061);

		return vi;
	}

	public RecordSet<TPpermInfo> performRetrieving(Connection connection, String userid, String groupid,
			String... progids) throws Exception {

		// Repeats the emptiness checks so direct callers get an empty set rather than a query that
		// cannot match.
		if (connection == null || userid == null || userid.trim().length() == 0 || progids == null || progids.length == 0) {
			return RecordSet.emptySet();
		}

		KnSQL knsql = new KnSQL(this);
		// The join on tusergrp.groupname = tpperm.groupid returns only permissions of groups the
		// user belongs to.
		knsql.append("select tpperm.* from tusergrp,tpperm ");
		knsql.append("where tusergrp.userid = ?userid ");
		knsql.append("and tusergrp.groupname = tpperm.groupid ");

		if (progids.length > 1) {
			// set all program id for in() sql-clause, each as a parameter
			StringBuilder ids = new StringBuilder();
			// Each id gets its own named parameter; for ["a","b","c"] the clause becomes IN
			// (?progid0,?progid1,?progid2).
			for (int i = 0; i < progids.length; i++) {
				ids.append(i > 0 ? "," : "").append("?progid").append(i);
				knsql.setParameter("progid" + i, progids[i]);
			}
			knsql.append("AND tpperm.progid IN (");
			knsql.append(ids.toString());
			knsql.append(") ");

		} else {

			// only one program id
			knsql.append("AND tpperm.progid = ?progid ");
			knsql.setParameter("progid", progids[0]);
		}

		// groupid defined ?
		if (groupid != null && groupid.trim().length() > 0) {
			// An optional groupid narrows the rows to that one group on top of the user's
			// memberships.
			knsql.append("AND tpperm.groupid = ?groupid ");
			knsql.setParameter("groupid", groupid);
		}

		// set userid
		knsql.setParameter("userid", userid);

		// execute query
		try (ResultSet rs = knsql.executeQuery(connection)) {
			// Rows are mapped to TPpermInfo before try-with-resources closes the result set.
			return createRecordSet(rs, TPpermInfo.class);
		}
	}

	public ValidateInfo validatePermission(Tree params, ModelInterface model, String permit) throws Exception {

		return new ValidateInfo(true);
	}
}
