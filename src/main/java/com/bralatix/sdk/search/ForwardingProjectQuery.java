/*
 * Abstract ProjectQuery whose subclasses must supply the underlying query through delegate(),
 * narrowed here to return a non-null ProjectQuery.
 */
package com.bralatix.sdk.search;

import com.bralatix.sdk.Project;

import javax.annotation.Nonnull;

public abstract class ForwardingProjectQuery
    extends ForwardingHasBasicPropertiesQuery<Project, ProjectQueryMatchField> implements ProjectQuery
{
  @Nonnull
  @Override
  protected abstract ProjectQuery delegate();
}
