/*
 * Sends a request-tracking record to the logging service: the record combines tracking info with
 * the caller's address and path. Callers should invoke track() only with a context that has params
 * and meta set.
 */
package com.fs.api;

import com.fs.bean.misc.Trace;
import com.fs.spi.TrackingInfo;

import io.datatree.Tree;

import java.util.HashMap;
import java.util.Map;

import services.moleculer.context.Context;

public class BaseProcessor extends BaseServe {

	public BaseProcessor() {
		this("service");
	}

	public BaseProcessor(String name) {
		super(name);
	}

	/**
	 * A null info is replaced by trackingInfo(name). The record is placed on a clone of the
	 * params, so context.params is left unchanged. The logging.insert call is not awaited, and its
	 * errors go only to Trace.error.
	 */
	protected void track(Context context, TrackingInfo info) {
		if (info == null) {
			info = trackingInfo(name);
		}
		Map<String, String> mapinfo = new HashMap<>();
		mapinfo.put("ip", context.params.getMeta().get("address", (String) null));
		mapinfo.put("url", context.params.getMeta().get("path", (String) null));
		Map map = info.toJSONObject();
		map.put("info", mapinfo);
		Tree params = context.params.clone();
		params.putObject("info", map);
		context.call("logging.insert", params).catchError(err -> {
			Trace.error(this, err);
		});
	}

}
