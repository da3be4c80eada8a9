/*
 * The action fields echo, items, raw and page answer directly, without BaseServe's steps. get goes
 * through the base verb to doGet. CALLS counts doGet runs so gateway tests can tell whether a
 * request reached the service.
 */
package com.fs.sample;

import com.fs.api.BaseSurfer;
import com.fs.api.VerifyException;

import io.datatree.Tree;

import java.util.concurrent.atomic.AtomicInteger;

import services.moleculer.context.Context;
import services.moleculer.service.Action;

/**
 * A provider service for the gateway tests: its own head, a list, a raw result, a template.
 */
public class SampleService extends BaseSurfer {

	public static final AtomicInteger CALLS = new AtomicInteger();

	public SampleService() {
		super("sample");
	}

	Action echo = ctx -> {
		Tree result = new Tree();
		// Echo copies both params and meta, including any headers, so tests can see what the
		// gateway passed along.
		result.putMap("params").copyFrom(ctx.params);
		result.putMap("request").copyFrom(ctx.params.getMeta());
		return result;
	};

	/**
	 * getParent then get returns the items node itself, so the answer's root is the list a, b, c.
	 */
	Action items = ctx -> new Tree().putList("items").add("a").add("b").add("c").getParent().get("items");

	Action raw = ctx -> {
		Tree result = new Tree().put("plain", true);
		result.getMeta().put("$raw", "true");
		return result;
	};

	Action page = ctx -> {
		Tree result = new Tree().put("name", ctx.params.get("name", ""));
		result.getMeta().put("$template", "page");
		return result;
	};

	@Override
	protected Object doGet(Context context, Tree params) throws Exception {
		// Calls are counted before the refusal check, so refused calls are counted too.
		CALLS.incrementAndGet();
		// refuse set to true throws before returning, carrying status 406 and code -1001.
		if (params.get("refuse", false)) throw new VerifyException("Refused", 406, -1001);
		return params;
	}

}
