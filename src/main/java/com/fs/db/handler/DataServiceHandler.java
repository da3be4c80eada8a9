/*
 * Reads active API definitions from the api_config table and runs each one's stored SQL query with
 * request values and system values bound, returning the rows wrapped in a DataResult named after
 * the API. doLookup serves one apiname and doLookupList serves several. Both read configurations
 * over the private connection, then run each query on its section's connection or on that same
 * private connection, and both delegate binding and execution to getDataResult. The public lookup
 * and lists methods simply forward to these two.
 */
package com.fs.db.handler;

import com.fs.api.VerifyException;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.db.BaseHandler;
import com.fs.db.DbModel;
import com.fs.db.model.TApiConfig;
import com.fs.spi.DataResult;
import com.fs.spi.RecordSet;

import io.datatree.Tree;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataServiceHandler extends BaseHandler {

	public DataServiceHandler(){
		// Ties the base handler to a model for the api_config table.
		super(new DbModel("api_config"));
	}
	
	@Override
	protected DataResult<Map<String, Object>> doLookup(Tree params) throws Exception {
		// A missing apiname comes back as null, and a blank or whitespace-only name is rejected
		// with 406 below.
		String apiname = params.get("apiname", (String) null);
		info("doLookup : apiname="+apiname);
		
		if(apiname==null || apiname.trim().length()==0){
			throw new VerifyException("Parameter not found (apiname)", 406, -16061);
		}

		// The try block closes the private connection however the method exits.
		try(Connection connection = getPrivateConnection()){
			
			TApiConfig entry = getApiConfig(connection, apiname);
			if(entry!=null && entry.getApiquery()!=null && entry.getApiquery().trim().length()>0){
				// An API with a section runs on that section's connection, as in doLookupList.
				boolean sectioned = entry.getApisection()!=null && entry.getApisection().trim().length()>0;
				// Without a section the resource is null, which try-with-resources accepts and
				// skips closing, so the query runs on the private connection.
				try(Connection apiconn = sectioned ? getConnection(entry.getApisection()) : null){
					DataResult<Map<String, Object>> dataResult = getDataResult(sectioned ? apiconn : connection, entry, params);
					// getDataResult gives null only for a blank query, so this fallback still
					// returns an empty set under the requested name.
					if(dataResult==null)dataResult = new DataResult<>(apiname, RecordSet.emptySet());
					return dataResult;
				}
				
			}else{
				throw new VerifyException("API inactive or not found ("+apiname+")", 404, -16004);
			}
		}
	}

	@Override
	protected List<DataResult<Map<String, Object>>> doLookupList(Tree params) throws Exception {
		// Accepts one or more apiname values from the request.
		String[] apinames = getParameterArray(params, "apiname");
		info("doLookupList : apinames="+Arrays.toString(apinames));
		
		if(apinames==null || apinames.length==0){
			throw new VerifyException("Parameter not found (apiname)", 406, -16061);
		}

		Map<String, Connection> conmap = new HashMap<>();
		// Insertion order keeps results in request order and collapses duplicates, so a, b, a runs
		// two queries, a then b.
		Map<String, TApiConfig> cfgmap = new LinkedHashMap<>();
		List<DataResult<Map<String, Object>>> results = new ArrayList<DataResult<Map<String, Object>>>();
		try(Connection connection = getPrivateConnection()){
			for(String apiname : apinames){
				TApiConfig entry = getApiConfig(connection, apiname);
				// Unknown or inactive names are skipped silently; only when all are missing is 404
				// raised.
				if(entry!=null && entry.getApiquery()!=null && entry.getApiquery().trim().length()>0){
					cfgmap.put(apiname, entry);
				}
			}
			
			if(cfgmap.isEmpty()){
				throw new VerifyException("API inactive or not found", 404, -16004);
			}
			
			for(String apiname : cfgmap.keySet()){
				TApiConfig entry = cfgmap.get(apiname);
				if(entry==null || entry.getApisection()==null || entry.getApisection().trim().length()<=0){
					DataResult<Map<String, Object>> dataResult = getDataResult(connection, entry, params);
					if(dataResult==null)dataResult = new DataResult<>(apiname, RecordSet.emptySet());
					results.add(dataResult);
				}else{
					//one connection per section, shared by all APIs of that section
					Connection apiconn = conmap.get(entry.getApisection());
					if(apiconn==null){
						apiconn = getConnection(entry.getApisection());
						conmap.put(entry.getApisection(), apiconn);
					}
					
					DataResult<Map<String, Object>> dataResult = getDataResult(apiconn, entry, params);
					if(dataResult==null)dataResult = new DataResult<>(apiname, RecordSet.emptySet());
					results.add(dataResult);
				}
			}
		}finally{
			// Section connections are closed here even when a query fails, and close errors are
			// swallowed so that each remaining one still gets closed.
			if(!conmap.isEmpty()){
				for(Connection conn : conmap.values()){
					if(conn!=null)try{conn.close();}catch(Exception e){}
				}
			}
		}

		return results;
	}

	//ApiCfg[コード,所属セクション,API構文..]
	public TApiConfig getApiConfig(Connection connection, String apiname) throws Exception {
		// Only the first matching row is used, and null means no active configuration.
		RecordSet<TApiConfig> results = getApiRecord(connection, apiname);
		if(results.hasRows()){
			return results.getRows().get(0);
		}else{
			return null;
		}
	}
	//ApiCfg[コード,所属セクション,API構文..]
	public RecordSet<TApiConfig> getApiRecord(Connection connection, String apiname) throws Exception {
		KnSQL knsql = new KnSQL(this);
		// Rows with any inactive value other than '0' are never returned.
		knsql.append("select * from api_config where apiname = ?apiname and inactive='0' ");
		knsql.setParameter("apiname", apiname);

		try(ResultSet rs = knsql.executeQuery(connection)){
			return createRecordSet(rs, TApiConfig.class);
		}
	}

	public DataResult<Map<String, Object>> getDataResult(Connection connection, TApiConfig apiCfg, Tree params) throws Exception {
		DataResult<Map<String, Object>> dataResult = null;
		if(apiCfg!=null && apiCfg.getApiquery()!=null && apiCfg.getApiquery().trim().length()>0){
			// Date and time are taken once, so every placeholder in one query sees the same
			// values.
			Date date = BeanUtility.getCurrentDate();
			Time time = BeanUtility.getCurrentTime();

			KnSQL knsql = new KnSQL(this);
			knsql.append(apiCfg.getApiquery());
			// System values are bound first, and the loop below skips those names, so request
			// fields cannot override them.
			knsql.setParameter("systemdate", date);
			knsql.setParameter("systemtime", time);
			knsql.setParameter("systemmillis", System.currentTimeMillis());
			knsql.setParameter("knuser", getToken().getUserid());
			knsql.setParameter("knsite", getToken().getSite());
			// For a query with ?knsite and ?code, knsite keeps the token's site, while code takes
			// the request value as a String, or null when absent.
			String[] paramnames = knsql.getParameterNames();
			if(paramnames!=null && paramnames.length>0){
				for(String name : paramnames){
					if(isSystemParameter(name)) continue;
					knsql.setParameter(name, params.get(name, (String) null));
				}
			}
		
			try(ResultSet rs = knsql.executeQuery(connection)){
				// Builds a record set from the columns of the result set.
				RecordSet<Map<String, Object>> ds = createRecordSet(rs);
				dataResult = new DataResult<>(apiCfg.getApiname(), ds);
			}
		}
		
		return dataResult;
	}

	/**
	 * Names that getDataResult sets from the clock and the token.
	 */
	private static boolean isSystemParameter(String name) {
		return "systemdate".equals(name) || "systemtime".equals(name) || "systemmillis".equals(name)
				|| "knuser".equals(name) || "knsite".equals(name);
	}

	/**
	 * Public entry points that forward to the protected lookup methods.
	 */
	public List<DataResult<Map<String, Object>>> lists(Tree params) throws Exception {
			return doLookupList(params);
	}
	public DataResult<Map<String, Object>> lookup(Tree params) throws Exception {
			return doLookup(params);
	}

}
