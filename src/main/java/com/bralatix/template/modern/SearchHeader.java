/*
 * Before the page header, checks the context for an ambiguous rapid selector expression. If one is
 * present, a disambiguation page is printed to the context writer and `ViewCompleteException` is
 * thrown to end the view. Otherwise nothing is printed.
 */
package com.bralatix.template.modern;

import com.bralatix.sdk.rs.AmbiguousExpression;
import com.bralatix.sdk.view.AbstractPrinter;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewCompleteException;
import com.bralatix.template.classic.RsDisambiguator;

import java.io.IOException;

@Deprecated
public class SearchHeader extends AbstractPrinter
{
  public SearchHeader(ViewAssembly assembly)
  {
    super(assembly);
  }

  @Override
  public void printHeader()
    throws IOException
  {
    AmbiguousExpression exp = context.getAmbiguousRapidSelectorExpression();
    if (exp != null) {
      RsDisambiguator disambiguator = new RsDisambiguator(context, exp, context.getWriter());
      disambiguator.printDisambiguator();
      throw new ViewCompleteException();
    }
  }
}
