/*
 * Adapts client query parameters to the unified search query type. It answers text, context,
 * result limit, sources and the current project, goal and milestone from the parameters and the
 * supplied context. Subclasses supply only constructor arguments, since every accessor here is
 * final.
 */
package com.bralatix.gwt.traction.server;

import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.rpc.query.QueryOptions;
import com.bralatix.gwt.traction.client.rpc.query.QueryParameters;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.search.unified.AbstractUnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;

import java.util.SequencedSet;

public abstract class QueryParametersToUnifiedSearchQueryAdapter<T extends ViewContent, Q extends QueryParameters<T, O>, O extends QueryOptions<T>>
   extends AbstractUnifiedSearchQuery
{
   protected final Context context;
   protected final Q params;
   protected final SequencedSet<? extends UnifiedSearchSource<?>> sources;
   protected final GetProperty props;

   public QueryParametersToUnifiedSearchQueryAdapter(
      Context context,
      Q params,
      SequencedSet<? extends UnifiedSearchSource<?>> sources,
      GetProperty props
   )
   {
      // The text is also handed to the superclass, but getText always reads params.text.
      super(params.text);
      this.context = context;
      this.params = params;
      this.sources = sources;
      this.props = props;
   }

   @Override
   public final String getText()
   {
      return params.text;
   }

   @Override
   public final Context getContext()
   {
      return context;
   }

   @Override
   public final int getMaxResults()
   {
      // Clamps the requested count to 1..2500, e.g. 0 gives 1, 50 stays 50 and 5000 gives 2500.
      return Math.max(1, Math.min(params.options.maxResults, 2500));
   }

   @Override
   public final SequencedSet<? extends UnifiedSearchSource<?>> getSources()
   {
      return sources;
   }

   @Override
   public final GetProperty getProperties()
   {
      return props;
   }

   @Override
   public final Project getCurrentProject()
   {
      // A current project is reported only when exactly one is set. None or several give null, as
      // does a project that converts to an invalid one.
      if (params.queryContext.currentProjects != null && params.queryContext.currentProjects.size() == 1)
      {
         return getProject(params.queryContext.currentProjects.iterator().next());
      }
      else
      {
         return null;
      }
   }

   @Override
   public final TractionId getCurrentGoalId()
   {
      return getTractionId(params.queryContext.currentGoalId);
   }

   @Override
   public final TractionId getCurrentMilestoneId()
   {
      return getTractionId(params.queryContext.currentMilestoneId);
   }

   private final Project getProject(com.bralatix.gwt.traction.client.Project clientProject)
   {
      return HasBasicProperties.invalidToNull(RpcFactory.fromProject(context, clientProject));
   }

   private final TractionId getTractionId(com.bralatix.gwt.traction.client.TractionId clientId)
   {
      // A missing client id gives null without conversion; a converted id that is invalid also
      // becomes null.
      if (clientId == null) return null;
      return TractionId.invalidToNull(RpcFactory.fromTractionId(context, clientId));
   }

   public final Q getOriginalParameters()
   {
      return params;
   }
}
