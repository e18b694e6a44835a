/*
 * Maps an output path held in scope to generated Java file locations and package names, and
 * includes other SDL templates by spec. The tag's eval stores its path attribute in a child scope
 * under gwt.output.path so nested tags can call getFile and getPackage. includeSdl needs the
 * GeneratorState set by the generator and the current compiled template in scope.
 */
package tsi.sdk.gwt.sdl;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.Template;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Objects;

public class GwtOutput extends Tag {
	public static final String ATTR_PATH = "path";

	public static final String VAR_PATH = "gwt.output.path";

	public GwtOutput(Configuration config) {
		super(config);
	}

	public static final File getFile(Scope scope, String javaFileName) {
		Objects.requireNonNull(javaFileName, "Java file name");
		String path = scope.getVariable(GwtOutput.VAR_PATH, String.class);
		// A path without the leading src/ gets it prefixed, so path com/x and name Foo give
		// src/com/x/Foo.java.
		if (!path.startsWith("src/")) {
			path = "src/" + path;
		}
		return new File(path, javaFileName + ".java");
	}

	public static final String getPackage(Scope scope) {
		String path = scope.getVariable(GwtOutput.VAR_PATH, String.class);
		// Slashes become dots and one leading and one trailing dot are stripped, so /com/x/ yields
		// com.x.
		String pkg = path.replace('/', '.');
		if (StringUtil.startsWith(pkg, '.')) {
			pkg = pkg.substring(1);
		}
		if (StringUtil.endsWith(pkg, '.')) {
			pkg = pkg.substring(0, pkg.length() - 1);
		}
		return pkg;
	}

	/**
	 * Returns false and logs a warning when the generator state, the current template or the
	 * included template is missing, and returns true once the include has been evaluated into out.
	 */
	public static boolean includeSdl(String templateSpec, Scope scope,
			PrintWriter out) throws IOException {
		GwtGenerator.GeneratorState state = scope.getCurrent(GwtGenerator.GeneratorState.class);
		if (state == null) {
			Debug.logWarning(Debug.sdl, new MissingObjectException(
					GwtGenerator.GeneratorState.class.getSimpleName()),
					"No GWT generator state available");
			return false;
		}
		CompiledTemplate source = scope.getVariable(
				"current.CompiledTemplate",
				CompiledTemplate.class);
		if (source == null) {
			Debug.logWarning(Debug.sdl, new MissingObjectException(
					CompiledTemplate.class.getSimpleName()),
					"No current CompiledTemplate available");
			return false;
		}
		Template include = state.sdlFactory().getTemplate(source, templateSpec);
		if (!include.isValid()) {
			Debug.logWarning(Debug.sdl, new ConfigurationException("Template "
					+ templateSpec + " could not be found."),
					"GWT output Include failed");
			return false;
		}
		include.eval(scope, out);
		return true;
	}

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		String path = getAttributeValue(ATTR_PATH, scope);
		Scope s = scope.create(this);
		s.setVariable(VAR_PATH, path);
		evalChildren(s, out);
	}
}
