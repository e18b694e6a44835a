/*
 * Abstract UserQuery whose subclasses must supply the underlying query through delegate(),
 * narrowed here to a non-null UserQuery.
 */
package com.bralatix.sdk.search;

import com.bralatix.sdk.User;

import javax.annotation.Nonnull;

public abstract class ForwardingUserQuery extends ForwardingHasBasicPropertiesQuery<User, UserQueryMatchField>
    implements UserQuery
{
  @Nonnull
  @Override
  protected abstract UserQuery delegate();
}
