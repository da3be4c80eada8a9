// Stand-in for the moleculer-java-web API gateway (outside code that can't be had here).
package services.moleculer.web.template;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import freemarker.cache.CacheStorage;
import freemarker.cache.NullCacheStorage;
import freemarker.template.Configuration;
import io.datatree.Tree;
import services.moleculer.web.template.languages.DefaultMessageLoader;

// Renders class path templates with FreeMarker
public class FreeMarkerEngine {

	protected final Configuration configuration = new Configuration(Configuration.VERSION_2_3_33);
	protected final CacheStorage defaultCache = configuration.getCacheStorage();
	protected String defaultExtension = "html";
	protected DefaultMessageLoader messageLoader;

	public FreeMarkerEngine() {
		configuration.setDefaultEncoding("UTF-8");
		setTemplatePath("/templates");
	}

	// Class path folder of the templates
	public void setTemplatePath(String path) {
		configuration.setClassForTemplateLoading(FreeMarkerEngine.class, path.startsWith("/") ? path : "/" + path);
	}

	// No template caching when true
	public void setReloadable(boolean reloadable) {
		configuration.setCacheStorage(reloadable ? new NullCacheStorage() : defaultCache);
	}

	// Appended (without a leading dot) when the template name has no extension
	public void setDefaultExtension(String extension) {
		defaultExtension = extension == null ? null : extension.replaceFirst("^\\.", "");
	}

	public Configuration getConfiguration() { return configuration; }
	public void setMessageLoader(DefaultMessageLoader messageLoader) { this.messageLoader = messageLoader; }

	// Model: the data's fields plus "messages" of the language
	@SuppressWarnings("unchecked")
	public byte[] transform(String name, Tree data, String language) throws Exception {
		if (defaultExtension != null && !defaultExtension.isEmpty() && name.indexOf('.', name.lastIndexOf('/') + 1) < 0) {
			name = name + "." + defaultExtension;
		}
		Map<String, Object> model = new HashMap<>();
		if (data.isMap()) {
			model.putAll((Map<String, Object>) data.asObject());
		}
		model.put("messages", messageLoader == null ? new HashMap<String, String>() : messageLoader.loadMessages(language));
		StringWriter out = new StringWriter();
		configuration.getTemplate(name).process(model, out);
		return out.toString().getBytes(StandardCharsets.UTF_8);
	}
}
