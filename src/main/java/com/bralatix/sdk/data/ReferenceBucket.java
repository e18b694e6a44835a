package com.bralatix.sdk.data;

import com.bralatix.sdk.Configuration;
import com.google.common.annotations.Beta;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.util.AbstractConfiguredBucket;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/**
 * Buckets for references, working on NewRelationship values.
 */
@SDL()
public abstract class ReferenceBucket extends AbstractConfiguredBucket<NewRelationship> {

  public ReferenceBucket(Configuration config) {
    super(config);
  }

  public abstract ReferenceType getReferenceType( final Context ctx );

  /**
   * Return true if the given reference matches this bucket.
   */
  @SDL( ignore=true )
  public abstract boolean matches( Reference ref );

  /**
   * Return true if the given new relationship matches this bucket.
   */
  @Override
  @SDL( ignore=true )
  public abstract boolean matches( final Context ctx,
      final NewRelationship necessaryCandidate,
      final Project currentProject );

  public abstract boolean entryLevelOnly();

  /**
   * Return the references of the given entry which match this bucket,
   * taken from the entry's outgoing significant references.
   */
  @SDL( ignore=true )
  public final ReferenceIterator getMatchingReferences( final Entry parent ){
    // Reads the entry's outgoing significant references and passes them to the two-argument
    // overload.
    return getMatchingReferences(parent, parent.getReferences().getAllSignificantReferences(Reference.DIRECTION_OUTGOING));
  }

  /**
   * Return the references from the given iterator which match this category.
   */
  @SDL( ignore=true )
  public abstract ReferenceIterator getMatchingReferences(Entry parent, ReferenceIterator allReferences );


  /**
   * Return the set of references that might match this
   * bucket from the 'new relationships (or properties...)'
   * structure.
   */
  @SDL( ignore=true )
  public abstract List<? extends NewRelationship> parseNewRelationships(
      final Context ctx, final GetProperty srcPropertiesForMatchingNewRelationships);


	@SDL( ignore=true )
	public abstract void saveToFieldValue( final Context ctx, final Collection<? extends NewRelationship> rls,
	    final GetPutProperty formFieldValueStore);

  @SDL( ignore=true )
  @Beta
  public abstract EntryIterator getTargetOptions( final Context ctx, final Project currentSelectedProject );

  @SDL( ignore=true )
  @Beta
  public abstract String getReferenceValue( final Reference ref );

  @SDL( ignore=true )
  @Beta
  public abstract List<? extends TractionId> getTargetIds( final Context ctx, final String input );

  public abstract String getDefaultVerb();

  /**
   * Return a predicate for this bucket that returns true
   * only if the given NewRelationship matches this bucket.
   */
  @SDL(ignore=true)
  public final Predicate<NewRelationship> getNewRelationshipMatcher(
      final Context ctx, final Project optionalCurrentProject ){
    // The predicate keeps ctx and optionalCurrentProject, which may be null, for every test.
    return new Predicate<NewRelationship>(){
      @Override
      public boolean test(final NewRelationship nr) {
        if ( matches( ctx, nr, optionalCurrentProject ) ){
          return true;
        }

        return false;
      }
    };
  }
}
