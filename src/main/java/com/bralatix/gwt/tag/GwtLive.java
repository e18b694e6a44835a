/*
 * Renders an SDL template inside a DIV marked data-region="live". Each attribute of the tag is
 * copied to the DIV as a data- attribute. Every attribute except template and region is also set
 * as a variable in a child scope, and the template is evaluated in that scope. An empty result
 * still prints the DIV but hides it with display:none. A missing or blank template logs a warning
 * and prints nothing.
 */
package com.bralatix.gwt.tag;

import com.bralatix.sdk.Configuration;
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

public final class GwtLive
 extends Tag
{
  private static final String ATTR_REGION_VALUE_LIVE = "live";
  private static final String REGION_TAG_NAME = "DIV";
  private static final String DATA_ATTR_PREFIX = "data-";
  private static final String ATTR_REGION = "region";

  @SuppressWarnings("unused")
  public
  GwtLive (Configuration configuration)
  {
    super (configuration);
  }

  @Override
  public final void
  eval (Scope scope, PrintWriter out)
   throws IOException
  {
    final String templateSpec = getAttributeValue ("template", scope);

    try
    {
      StringUtil.checkNotBlankX (templateSpec, "template");
    }
    catch (RuntimeException e)
    {
      logWarning (scope, e, getName () + " missing/blank template attribute?");
      return;
    }

    final SdlEvaluator templateEvaluator = scope.getContext ().getSdlFactory ().createSdlEvaluator (scope.getContext (), templateSpec);

    // The child scope holds the attribute variables, so they never leak into the caller's scope.
    final Scope evalScope = scope.create (this);
    templateEvaluator.setScope (evalScope);

    // Insertion order is kept, so data-region is printed first and the other attributes follow in
    // declaration order. An attribute named region reuses the key data-region and replaces the
    // live value.
    final Map<String, String> htmlAttributes = new LinkedHashMap<> ();
    htmlAttributes.put (DATA_ATTR_PREFIX + ATTR_REGION, ATTR_REGION_VALUE_LIVE);

    for (Attribute attr : getAttributes ())
    {
      final String attrName = attr.getName ();
      // Values are evaluated in the outer scope, so one attribute cannot see another that is set
      // on evalScope.
      final String attrValue = attr.eval (scope);

      htmlAttributes.put (DATA_ATTR_PREFIX + attrName, attrValue);

      if (! attributeNameIsReserved (attrName))
        evalScope.setVariable (attrName, attrValue);
    }

    // This must run after the loop so that the template sees every variable set above.
    final String evalTemplate = templateEvaluator.eval ();

    final boolean emptyTemplate = StringUtils.isEmpty (evalTemplate);
    if (emptyTemplate)
      htmlAttributes.put ("style", "display: none;");

    HtmlUtil.printStartTag (out, REGION_TAG_NAME, htmlAttributes);
    if (! emptyTemplate)
      out.print (evalTemplate);
    HtmlUtil.printEndTag (out, REGION_TAG_NAME);
  }

  /**
   * These names drive the tag itself, so they are kept out of the template's variables but still
   * emitted as data- attributes.
   */
  private static final boolean
  attributeNameIsReserved (String attributeName)
  {
    boolean result = false;

    if (   ("template".equals (attributeName))
        || (ATTR_REGION.equals (attributeName))
       )
    {
      result = true;
    }

    return result;
  }
} // end GwtLive
