/*
 * Describes a kind of query by its name, its owning group, whether it can be selected, and the
 * document type of its results.
 */
package com.bralatix.sdk.query;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.search.DocumentType;

@Beta
public interface QueryType
{
  public static enum ResultType
  {
    ENTRY,
    ATTACHMENT,
    FILE,
    PAGENAME,
    PAGENAMEOPERATION,
    DOCUMENT;
  }

  String getName();

  ConfiguredElement getGroup();

  boolean isSelectable();

  DocumentType getResultType();
}
