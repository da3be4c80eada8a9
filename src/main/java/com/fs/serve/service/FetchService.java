/*
 * Offers simple actions with no validation or timing: hello and hi greet the name parameter or
 * World, error always throws, and time reports the current instant.
 */
package com.fs.serve.service;

import com.fs.api.BaseSurfer;

import io.datatree.Tree;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import services.moleculer.service.Action;

public class FetchService extends BaseSurfer {

	public FetchService() {
		super("fetch");
	}

	Action hello = ctx -> {
		String name = ctx.params.get("name", (String) null);
		Tree info = new Tree();
		// Only a missing name yields "Hello World"; an empty string is kept and gives "Hello ".
		info.put("message", "Hello " + (name == null ? "World" : name));
		return info;
	};

	Action hi = ctx -> {
		String name = ctx.params.get("name", (String) null);
		Tree info = new Tree();
		info.put("message", "Hi " + (name == null ? "World" : name));
		return info;
	};

	Action error = ctx -> {
		throw new Exception("Test Error");
	};

	Action time = ctx -> {
		String name = ctx.params.get("name", (String) null);

		Date date = new Date();
		// The literal Z suffix matches only because the formatter's zone is set to UTC on the next
		// line.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		Tree info = new Tree();
		info.put("datetime", dateFormat.format(date));

		// name picks an extra result: current gives epoch milliseconds, while date, time and
		// datetime give formatted text. Any other value, including null, leaves only datetime. The
		// later formatters get no time zone, so they use the JVM default rather than UTC.
		if ("current".equalsIgnoreCase(name)) {
			info.put("result", date.getTime());

		} else if ("date".equalsIgnoreCase(name)) {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			info.put("result", dateFormat.format(date));

		} else if ("time".equalsIgnoreCase(name)) {
			dateFormat = new SimpleDateFormat("HH:mm:ss");
			info.put("result", dateFormat.format(date));

		} else if ("datetime".equalsIgnoreCase(name)) {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			info.put("result", dateFormat.format(date));
		}
		return info;
	};

}
