package com.bralatix.sdk.data;

import com.bralatix.sdk.Reference;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.Grouper;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Groups NewRelationship values across ReferenceBucket instances.
 */
public interface ReferenceGrouper extends Grouper<NewRelationship, ReferenceBucket> {

  /**
   * Add a collection of references as NewRelationships to the given form
   * field properties.
   *
   * @param references The references.
   * @param properties The form field properties.
   */
  void addRelationships(ReferenceIterator references, GetPutProperty properties);

  /**
   * Add a collection of references, represented as NewRelationships, to the given properties store.
   */
  void addRelationships(List<? extends NewRelationship> relationships, GetPutProperty fieldValues);

  /**
   * Returns the new relationships read from the properties, with each bucket's field value
   * produced by fieldValueFactory.
   */
  List<? extends NewRelationship> getNewRelationships(GetProperty properties,
      Function<ReferenceBucket, String> fieldValueFactory,
      Collection<? extends NewRelationship> added, Collection<? extends NewRelationship> removed);

  /**
	 * Convenience method to return a collection of all references in
	 * the input iterator, separated by group.
	 */
	public Map<ReferenceBucket, ? extends Collection<Reference>> separateReferences(
			final Iterable<? extends Reference> input );

  /**
   * Return true if the grouper includes the given bucket.
   */
  @Override
  public boolean hasBucket(ReferenceBucket bucket);

}
