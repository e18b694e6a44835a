/*
 * Generates grid-cell Java output for the enclosing parent control. Each evaluation creates a
 * child scope holding a GwtHtmlGridJavaTemplate built from the parent name and the cell
 * attributes, and the transformation then prints the evaluated children through that template.
 */
package tsi.sdk.gwt.sdl;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * GWT utility class to produce grid HTML. This class must have something in
 * its scope under the key "parent".
 *
 *
 */
public final class GwtGridHtml extends GwtParentBasedTransformingTag {
	public GwtGridHtml(Configuration config) {
		super(config);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected final Scope getNewScopeForEvaluation(Scope scope) {
		Scope newScope = scope.create(this);
		// Row and col default to "0" when absent, while rowspan, colspan, trclass and tdclass are
		// passed on without a default.
		newScope.setCurrent(
				GwtHtmlGridJavaTemplate.class,
				GwtHtmlGridJavaTemplate.getInstance(SimpleProperties.loadString(
						scope, VAR_PARENT), getAttributeValue("row", scope,
						"0"), getAttributeValue("col", scope, "0"),
						getAttributeValue("rowspan", scope),
						getAttributeValue("colspan", scope),
						getAttributeValue("trclass", scope),
						getAttributeValue("tdclass", scope)));
		return newScope;
	}

	@Override
	protected final void applyTransformation(Scope scope, PrintWriter out,
			String input) throws IOException {
		scope.getCurrent(GwtHtmlGridJavaTemplate.class).print(out,
				getEvalChildrenResult(scope));
	}
}
