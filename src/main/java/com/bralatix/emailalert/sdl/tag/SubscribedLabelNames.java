/*
 * Lists the label names subscribed under the default alert for the request context, keeping only
 * those that are valid, active and in an active project. The subscribed ids come from
 * EmailAlertUtil as a set. They are turned into LabelName objects through the context's SDK
 * factory only as iteration advances.
 */
package com.bralatix.emailalert.sdl.tag;

import com.bralatix.emailalert.EmailAlertUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.iter.CollectionLabelNameIterator;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.LabelNamesTag;

import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

public final class SubscribedLabelNames extends LabelNamesTag
{
  /**
   * All three checks must pass, so an active label in an inactive project is still left out.
   */
  private static final Predicate<LabelName> ELIGIBLE = ln -> ln.isValid() && ln.isActive() && ln.getProject().isActive();

  private static final Function<Long, LabelName> labelNameProvider(final Context context)
  {
    return new Function<Long, LabelName>()
    {
      @Override
      public final LabelName apply(final Long id)
      {
        return context.getSdkFactory().createLabelName(id);
      }
    };
  }

  public SubscribedLabelNames(final Configuration config)
  {
    super(config);
  }

  @Override
  public final LabelNameIterator getLabelNameIterator(final Scope scope)
  {
    final Set<Long> labelNameIds = EmailAlertUtil.getSubscribedLabelNameIds(scope.getContext(), EmailAlertUtil.DEFAULT);

    // Lazily convert IDs to LabelNames.
    final Function<Long, LabelName> toLabelName = labelNameProvider(scope.getContext());
    // The supplier builds a new stream each time it is called, so lookup and filtering happen
    // during each walk rather than up front. The set of ids is captured when this method is
    // called.
    return new CollectionLabelNameIterator(() -> labelNameIds.stream().map(toLabelName).filter(ELIGIBLE).iterator());
  }
}
