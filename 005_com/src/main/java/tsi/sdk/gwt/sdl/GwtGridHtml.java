package tsi.sdk.gwt.sdl;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * A container that takes internal text and generates the following:
 * 
 * <pre>
 * {parent}.setHTML({row},{col},"{internalText}");
 * </pre>
 * 
 * followed by optional row span, column span and cell/row style name calls.
 */
public final class GwtGridHtml extends GwtParentBasedTransformingTag {

  @Override
  protected final Scope getNewScopeForEvaluation(Scope scope) {
    Scope newScope = scope.create(this);
    // Row and col default to "0". The span and class values stay null when absent, which turns off
    // their optional lines.
    newScope.setCurrent(GwtHtmlGridJavaTemplate.class, GwtHtmlGridJavaTemplate.getInstance(SimpleProperties.loadString(scope, VAR_PARENT),
        getAttributeValue("row", scope, "0"), getAttributeValue("col", scope, "0"), getAttributeValue("rowspan", scope),
        getAttributeValue("colspan", scope), getAttributeValue("trclass", scope), getAttributeValue("tdclass", scope)));
    return newScope;
  }

  @Override
  protected final void applyTransformation(Scope scope, PrintWriter out, String input) throws IOException {
    GwtHtmlGridJavaTemplate template = scope.getCurrent(GwtHtmlGridJavaTemplate.class);
    // Uses the children's evaluated text rather than the input argument.
    template.print(out, getEvalChildrenResult(scope));
  }
}
