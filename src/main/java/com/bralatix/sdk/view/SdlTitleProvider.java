/*
 * Supplies HTML, page and section titles and a description by evaluating SDL templates from the
 * view's "title" configuration namespace. The four template strings are loaded once in the
 * constructor. Each getter creates a fresh evaluator and passes a "format" variable where one
 * applies. It then lets the subclass adjust the scope through modifyScope before evaluating. URL
 * parameter overrides are always refused.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.log.Debug;

import java.util.Collections;
import java.util.Map;

public abstract class SdlTitleProvider extends TitleProvider {
  
  private final String htmlTitle, pageTitle, sectionTitle, description;
  
  public SdlTitleProvider(ViewAssembly vassembly) {
    super(vassembly);
    
    // get config
    GetProperty cfg = viewConfig().getNamespace("title");
      
    // load titles
    this.htmlTitle  = SimpleProperties.loadString(cfg, "html", "");
    this.pageTitle = SimpleProperties.loadString(cfg, "page", "");
    this.sectionTitle = SimpleProperties.loadString(cfg, "section", "");
    this.description = SimpleProperties.loadString(cfg, "description", "");
  }

  @Override
  public final String getHtmlTitle() {
    return getSdlEvalResult(htmlTitle);
  }

  @Override
  public final String getSectionTitle() {
    return getSdlEvalResult(sectionTitle);
  }

  @Override
  public final String getPageTitle() {
    // Uses the html format.
    return getPageTitle("html");
  }
  
  @Override
  public final String getPageTitle(String format) {
    return getSdlEvalResult(pageTitle, Collections.singletonMap("format", format));
  }

  @Override
  public final String getPageDescription(String format) {
    return getSdlEvalResult(description, Collections.singletonMap("format", format));
  }
  
  @Override
  public boolean allowsURLParameterOverride() {
    return false;
  }

  private final String getSdlEvalResult(String template) {
    return getSdlEvalResult(template, Collections.emptyMap());
  }
  
  /**
   * Returns the localized "Error" string when the template is invalid or when modifyScope returns
   * false, and only the invalid case logs a warning.
   */
  private final String getSdlEvalResult(String template, Map<String, ?> variables) {
    final SdlEvaluator sdlEval = context.getSdlFactory().createSdlEvaluator(context, template);
    if (sdlEval.isValid()) {
      sdlEval.setVariables(variables);
      
      if (modifyScope(sdlEval.getScope())) {
        return sdlEval.eval();
      }
    }
    else {
      Debug.logWarning("Title template '"+template+"' could not be found.");
    }
    
    return i18n.core("Error");
  }
  
  /**
   * Subclasses add what their templates need to the scope, and returning false skips evaluation so
   * the caller gets the error string.
   */
  protected abstract boolean modifyScope(Scope scope);
}
