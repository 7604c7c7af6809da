package welvavia.miro;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide templates by name ("templates.&lt;file&gt;.&lt;method&gt;").
 */
public class TemplateRegistry {

	public static final TemplateRegistry INSTANCE = new TemplateRegistry();

	private final Map<String, ITemplate> fTemplates = new ConcurrentHashMap<String, ITemplate>();

	/** Binds name to the template; a name registered before is bound anew. */
	public void register(String name, ITemplate template) {
		fTemplates.put(name, template);
	}

	/** The template of that name, or null. */
	public ITemplate lookup(String name) {
		return name == null ? null : fTemplates.get(name);
	}

	/** Renders the named template with args; null for an unknown name. */
	public String invoke(String name, Object... args) {
		ITemplate t = lookup(name);
		return t == null ? null : t.process(args);
	}
}
