package com.bralatix.gwt.tag;

import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders a live region: a DIV with data-region="live" wrapping the result of evaluating
 * the SDL given in the template attribute.
 * <p>
 * Every attribute of the tag is rendered as a data-* attribute on the DIV; all attributes
 * except template and region are also made available as variables to the template.
 * <p>
 * If the result of rendering the template is empty, style="display: none;" is added
 * to the DIV's attributes.
 */
public final class GwtLive extends Tag {
	
	private static final String REGION_TAG_NAME = "DIV";

	private static final String ATTR_REGION = "region";

	private static final String ATTR_REGION_VALUE_LIVE = "live";
	
    private static final String DATA_ATTR_PREFIX = "data-";

	@Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        String templateSpec = getAttributeValue("template", scope);
        try {
            // A blank template logs a warning and renders nothing, not even the DIV.
            StringUtil.checkNotBlankX(templateSpec, "template");
        } catch (RuntimeException e) {
            logWarning(scope, e, getName() + " missing/blank template attribute?");
            return;
        }
        SdlEvaluator templateEvaluator = scope.getContext().getSdlFactory().
            createSdlEvaluator(scope.getContext(), templateSpec);
        Scope evalScope = scope.create(this);
        templateEvaluator.setScope(evalScope);
        Map<String, String> htmlAttributes = new LinkedHashMap<String, String>();
        // Put first, so a region attribute on the tag overwrites this value in the map while
        // keeping its position.
        htmlAttributes.put(DATA_ATTR_PREFIX + ATTR_REGION, ATTR_REGION_VALUE_LIVE);
        
        for (Attribute attr : getAttributes()) {
            String attrName = attr.getName();
            // Each attribute is evaluated in the outer scope, not the template's scope.
            String attrValue = attr.eval(scope);
            htmlAttributes.put(DATA_ATTR_PREFIX + attrName, attrValue);
            if (!attributeNameIsReserved(attrName)) {
                // Template and region become data attributes only, never template variables.
                evalScope.setVariable(attrName, attrValue);
            }
        }
        String result = templateEvaluator.eval();
        boolean empty = StringUtils.isEmpty(result);
        if (empty) {
            // The empty region is still rendered so it can be filled later, just hidden.
            htmlAttributes.put("style", "display: none;");
        }
        HtmlUtil.printStartTag(out, REGION_TAG_NAME, htmlAttributes);
        if (!empty) {
            out.print(result);
        }
        HtmlUtil.printEndTag(out, REGION_TAG_NAME);
        
    }

    private static final boolean attributeNameIsReserved(String attrName) {
        if ("template".equals(attrName) || ATTR_REGION.equals(attrName)) {
            return true;
        }
        return false;
    }
}
