// Stand-in for the moleculer-java-web API gateway (outside code that can't be had here).
package services.moleculer.web.template.languages;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

// Loads <prefix>.<ext> and <prefix>_<lang>.<ext> (UTF-8 properties) from the class path
public class DefaultMessageLoader {

	protected final String prefix, extension;
	protected final boolean reloadable;
	protected final Map<String, Map<String, String>> cache = new ConcurrentHashMap<>();

	public DefaultMessageLoader(String prefix, String extension, boolean reloadable) {
		this.prefix = prefix.startsWith("/") ? prefix.substring(1) : prefix;
		this.extension = extension.startsWith(".") ? extension.substring(1) : extension;
		this.reloadable = reloadable;
	}

	// Default messages overlaid by the language's ones (cached unless reloadable)
	public Map<String, String> loadMessages(String language) {
		String lang = language == null || !language.matches("[A-Za-z0-9_-]+") ? "" : language;
		Map<String, String> messages = reloadable ? null : cache.get(lang);
		if (messages == null) {
			messages = new HashMap<>();
			read(prefix + "." + extension, messages);
			if (!lang.isEmpty()) {
				read(prefix + "_" + lang + "." + extension, messages);
			}
			if (!reloadable) {
				cache.put(lang, messages);
			}
		}
		return messages;
	}

	protected void read(String name, Map<String, String> messages) {
		try (InputStream in = DefaultMessageLoader.class.getClassLoader().getResourceAsStream(name)) {
			if (in != null) {
				Properties props = new Properties();
				props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				props.forEach((k, v) -> messages.put(k.toString(), v.toString()));
			}
		} catch (Exception e) {
			throw new RuntimeException("Unable to load " + name, e);
		}
	}
}
