/*
 * Checks the order in which DataUtils.getDefaultLanguage picks a language: the language parameter
 * first, then the request's language header, then the DEFAULT_LANGUAGE property, then "EN".
 */
package com.fs.db.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.datatree.Tree;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class DataUtilsTest {

	@AfterEach
	void restore() {
		// The property is cleared so that it cannot leak into other tests.
		System.clearProperty("DEFAULT_LANGUAGE");
	}

	@Test
	void languageFromParamsThenHeaderThenDefaultThenEN() {
		Tree data = new Tree().put("language", "JP");
		data.getMeta().putMap("headers").put("language", "TH");
		System.setProperty("DEFAULT_LANGUAGE", "FR");
		assertEquals("JP", DataUtils.getDefaultLanguage(data));
		// A blank language parameter counts as absent, so the header decides.
		data.put("language", " ");
		assertEquals("TH", DataUtils.getDefaultLanguage(data));
		data.getMeta().remove("headers");
		assertEquals("FR", DataUtils.getDefaultLanguage(data));
		System.clearProperty("DEFAULT_LANGUAGE");
		assertEquals("EN", DataUtils.getDefaultLanguage(data));
	}

}
