package com.bralatix.sdk.data;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.util.AbstractConfiguredBucket;
import com.bralatix.sdk.util.StringSplitUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SequencedSet;
import java.util.function.Predicate;

/**
 * This represents a given kind of 'tag', also known as 'label'.
 */
@SDL
public abstract class LabelNameBucket extends AbstractConfiguredBucket<LabelName> {
  /**
   * This is the bucket name used for general tags.
   */
  public static final String NAME_TAGS = "tags";

  /**
   * This is a bucket name used for system-related tags.
   */
  public static final String NAME_SYSTEM = "system";

  /**
   * This is a bucket name used for todo-list related tags.
   */
  public static final String NAME_TODO = "todo";

  /**
   * This is a bucket name used for color related tags.
   */
  public static final String NAME_COLOR = "color";

  /**
   * This is a bucket name used for priority related tags.
   */
  public static final String NAME_PRIORITY = "priority";

  /**
   * This is a bucket name used for goal related tags.
   */
  public static final String NAME_GOAL = "goal";

  public LabelNameBucket(Configuration config) {
    super(config);
  }

  /**
   * This is a bucket name used for milestone related tags.
   */
  public static final String NAME_MILESTONE = "milestone";

	/**
	 * Excluded from SDL, like the other members marked ignore=true.
	 */
	@SDL(ignore=true)
	public abstract String getLabelNameDisplayText( LabelName labelName, CJournalRequest jrequest );

	@SDL(ignore=true)
	public abstract String getLabelNameLocalDisplayText( LabelName labelName, CJournalRequest jrequest );

  public abstract boolean isSystem();

  @Override
  public abstract boolean isCatchAll();

	@SDL( ignore=true )
	public final LabelNameIterator getLabelNamesForFormFieldOptions( final Context ctx ){
		// A null project means no project is selected.
		return getLabelNamesForFormFieldOptions(ctx, null );
	}
	
	@SDL( ignore=true )
	public abstract LabelNameIterator getLabelNamesForFormFieldOptions( final Context ctx, final Project currentSelectedProject );

	@SDL( ignore=true )
	public final LabelNameIterator getLabelNames( final Context ctx ){
		// A null project means no project is selected.
		return getLabelNames( ctx, null );
	}

	@SDL( ignore=true )
	public abstract LabelNameIterator getLabelNames( final Context ctx, final Project currentSelectedProject );

  @SDL( ignore=true )
  public abstract SequencedSet<? extends LabelName> getLabelNames( final Context ctx, final String label, final Project currentSelectedProject );

	@SDL( ignore=true )
	public List<? extends LabelName> loadFromFormField( final Context ctx, final GetProperty formFieldStore, final Project currentSelectedProject ){
		final List<LabelName> ret = new ArrayList<LabelName>();
    
    final List<String> stringList = new ArrayList<String>();
		// list type 1 when the store has a value under the null key, otherwise 2
		final int type = formFieldStore.hasProperty(null)?1:2;
	  // Type 1 is picked whenever a value exists under the null key, otherwise type 2.
	  SimpleProperties.loadList(formFieldStore, null, stringList, type);
	  
    for ( String value : stringList){
  		// Each stored value may hold several labels separated by commas, spaces or semicolons;
  		// separators inside quotes do not split.
  		final List<String> parts = StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(value);
  		for ( String part : parts ){
  			// A single part may resolve to zero or several label names, and duplicates are not
  			// removed.
  			ret.addAll( getLabelNames(ctx, part, currentSelectedProject));
  		}
    }
	 
		// Empty when the store holds no values.
		return ret;
	}

  @SDL( ignore=true )
  public abstract void saveToFormField( final Context ctx,
      final Collection<? extends LabelName> labelNames, final GetPutProperty formFieldStore );

  /**
   * Returns value to use when searching for or displaying a pre-existing matching element in a autocompleter or selector.
   */
  @SDL( ignore=true )
  @Beta
	public String getLabelNameFieldValue(final LabelName ln){
  	// Override to change how an existing label name is looked up or shown in an autocompleter or
  	// selector.
  	return ln.getRapidSelectorFormat();
  }
  
	@SDL( ignore=true )
	public final Predicate<Label> asLabelPredicate( final Context ctx ){
		return new Predicate<Label>(){

			@Override
			public boolean test( final Label t ) {
				// The project comes from the label's item, not from a caller-supplied project.
				return matches( ctx, t.getLabelName(), t.getItem().getTractionId().getProject() );
			}
		};
	}

	@SDL( ignore=true )
	public final Predicate<LabelName> asLabelNamePredicate( final Context ctx, final Project currentProject ){
		return new Predicate<LabelName>(){

			@Override
			public boolean test( final LabelName t ) {
				// currentProject is fixed when the predicate is created and passed to every test.
				return matches( ctx, t, currentProject );
			}
		};
	}
}
