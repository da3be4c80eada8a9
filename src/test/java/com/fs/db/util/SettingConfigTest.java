/*
 * Checks that the setting.config property may name either a JSON file or a folder holding
 * setting_config.json. It also checks that each reload merges its keys over the values loaded
 * before.
 */
package com.fs.db.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SettingConfigTest {

	@TempDir
	Path dir;

	@AfterEach
	void restore() {
		System.clearProperty("setting.config");
	}

	@Test
	void fileThenFolderMergesOverEarlier() throws Exception {
		Path file = Files.writeString(dir.resolve("other.json"), "{\"t_a\":\"file\",\"t_b\":\"file\"}");
		System.setProperty("setting.config", file.toString());
		SettingConfig.reload();
		assertEquals("file", SettingConfig.getObject("t_a"));

		Path folder = Files.createDirectory(dir.resolve("conf"));
		Files.writeString(folder.resolve("setting_config.json"), "{\"t_b\":\"folder\"}");
		System.setProperty("setting.config", folder.toString());
		SettingConfig.reload();
		// t_a, which only the earlier file had, survives the folder's load, so a reload overlays
		// earlier values rather than replacing them.
		assertEquals("file", SettingConfig.getObject("t_a"));
		assertEquals("folder", SettingConfig.getObject("t_b"));
	}

}
