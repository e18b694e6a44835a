/*
 * Turns a typed query into an item search and sends it through the SDK's findItems call, with
 * results going to the inherited default callback for that query. getSuggestions builds
 * ItemQueryParameters from the inherited view options, filters and the control's context project.
 * When the control, cast to ItemSearch, has a template source, that template's settings join the
 * query: a "proj" property, the template's evaluation parameters and its own result limit.
 */
package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.ItemDetails;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;
import com.bralatix.gwt.traction.client.rpc.TemplateEvaluationParameters;
import com.bralatix.gwt.traction.client.rpc.query.ItemQueryParameters;
import com.bralatix.gwt.traction.client.rpc.query.QueryOtherProperties;

public final class ClassicItemOracle extends ItemOracle {

  /**
   * Passes a null display-value provider through to the other constructor.
   */
  public ClassicItemOracle() {
    this(null);
  }

  public ClassicItemOracle(DisplayValuePairProvider<? super ItemDetails> dvProvider) {
    super(dvProvider);
  }

  /* ================================================================ */
  /* oracle methods                                                   */
  /* ================================================================ */

  @Override
  public final void getSuggestions(final String query, final int resultLimit) {
    sdk().findItems(getItemQueryParameters(query, resultLimit), getDefaultResultCallback(query));
  }

  private final ItemQueryParameters getItemQueryParameters(final String query,
                                                           final int resultLimit) {
    // Assumes control is an ItemSearch; any other control type makes this cast throw
    // ClassCastException.
    final EntrySearchTemplateSource templateSource = ((ItemSearch) control).getTemplateSource();
    
    final ItemQueryParameters result;
    final TemplateEvaluationParameters templateParameters;
    // Example: resultLimit 10 without a template stays 10, while a template whose "maxresults" is
    // "25" makes it 25.
    int limit = resultLimit;
    final QueryOtherProperties qsProps = QueryOtherProperties.createInstanceForEntrySearch(false, false);
    if (templateSource == null) {
      templateParameters = null;
    } else {
      // The "proj" property is added only when a template source exists.
      qsProps.general.put("proj", getFindByTemplateUseProj());
      final String templateResultLimit = templateSource.getAttributes().get("maxresults");
      // The parsed "maxresults" value (default 100 when absent or unparsable) replaces resultLimit
      // as the query's result limit.
      limit = NativeTypeConversion.string2int(templateResultLimit, 100);
      templateParameters = templateSource.asTemplateEvaluationParameters();
    }

    result = ItemQueryParameters.createDefaultInstance(
            options.getCurrentViewState(),
            options.getCurrentSkinName(),
            query,limit,
            qsProps,
            templateParameters,
            getProjects(),
            getAuthors(),
            getIndexEntryTypes(),
            includeTemplateEntries(),
            isFindByPageName(),
            control.getContextProject());

    return result;
  }

  /**
   * Returns the context project's name, or getProj() when the control has no context project.
   */
  private final String getFindByTemplateUseProj() {
    final Project searchProject = control.getContextProject();
    if (searchProject == null) {
      return getProj();
    } else {
      return searchProject.getName();
    }
  }
}
