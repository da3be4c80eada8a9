// Stand-in for the moleculer-java-web API gateway (outside code that can't be had here).
package services.moleculer.web;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import io.datatree.Tree;

// A buffered HTTP answer, sent by the server when the chain is done
public class WebResponse {

	protected int status = 200;
	protected final Map<String, String> headers = new LinkedHashMap<>();
	protected byte[] body;

	public void setStatus(int status) { this.status = status; }
	public int getStatus() { return status; }
	public void setHeader(String name, String value) { headers.put(name, value); }
	public Map<String, String> getHeaders() { return headers; }
	public void setBody(byte[] body) { this.body = body; }
	public byte[] getBody() { return body; }

	// Answers {"error": message} as JSON
	public void sendError(int status, String message) {
		this.status = status;
		setHeader("Content-Type", "application/json; charset=utf-8");
		body = new Tree().put("error", message).toString(null, false, false).getBytes(StandardCharsets.UTF_8);
	}
}
