// Stands in for the maker's com.fs.spi.TrackingInfo (not available): what a call log record holds.
package com.fs.spi;

import io.datatree.Tree;
import lombok.Getter;
import lombok.Setter;
import org.json.simple.JSONObject;

@Getter
@Setter
public class TrackingInfo {
	private String tracker;
	private String model;
	private String method;
	private String remark;
	private String token;
	private Object info;

	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		json.put("tracker", tracker);
		json.put("model", model);
		json.put("method", method);
		json.put("remark", remark);
		json.put("token", token);
		json.put("info", info);
		return json;
	}

	// fills the fields back from a tree of toJSONObject's shape; info keeps the subtree
	public void obtain(Tree tree) {
		if (tree == null) {
			return;
		}
		tracker = tree.get("tracker", (String) null);
		model = tree.get("model", (String) null);
		method = tree.get("method", (String) null);
		remark = tree.get("remark", (String) null);
		token = tree.get("token", (String) null);
		Tree node = tree.get("info");
		info = node == null || node.isNull() ? null : node;
	}
}
