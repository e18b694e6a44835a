package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelSet;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.bralatix.sdk.view.OnThisPage;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;

/**
 * Loops over the labels returned by the {@link #getLabels(Scope)} method with 
 * the {@code current.Label} variable set within the loop body.
 * <p>
 * The iteration order can be determined by the tag configuration.
 */
public abstract class LabelsTag extends IteratorLoopTag<Label, LabelsTag.LabelIteratorProvider> {
  
  public static final String ATTR_SORT_ALPHABETICAL = "alphabetical";// default to false
  public static final String ATTR_SORT_TODO_FIRST = "todofirst"; // default to false

  /** True/false: defaults to true, if false, labels are not added to the on-this-page list */
  public static final String ATTR_ON_THIS_PAGE = "onthispage";

  public static final String ATTR_SYSTEM = "system";
  public static final String ATTR_ALL = "all";
  public static final String ATTR_PATTERN = "pattern";
  
  /**
   * Used to wrap the iterator so we can keep track of the list
   * of labels for the "on this page" calculation using the OnThisPage object from the scope
   */
  public final class LabelIteratorProvider implements Iterable<Label> {
    
    private final Scope scope;
    private final LabelSet labels;
    private final OnThisPage onThisPage;
    
    private LabelIteratorProvider(Scope scope, LabelSet labels, OnThisPage onThisPage) {
      this.scope = scope;
      this.labels = labels;
      this.onThisPage = onThisPage;
    }

    @Override
    public final LabelIterator iterator() {
      // Builds a new label iterator each time, so the attributes are read again on every
      // iteration.
      return getLabelIterator(scope, labels);
    }

    public final void onThisPage(Label label) {
      // not important to do onThisPage if not asked
      if (onThisPage != null) {
        onThisPage.add(label);
      }
    }
  }
  
  @Override
  protected final LabelIteratorProvider getValues(Scope scope, Scope localScope) {
    LabelSet labels = getLabels(scope);
    if (labels == null) {
      return null;
    }
    
    return new LabelIteratorProvider(scope, labels, getOnThisPage(scope));
  }
  
  @Override
  protected void modifyScope(Scope scope, LabelIteratorProvider provider, Label currentResult, int loopCounter) {
    // add it to the on this page object
    provider.onThisPage(currentResult);
    
    // set it in the scope
    scope.setCurrentLabel(currentResult);
  }
  
  protected abstract LabelSet getLabels(Scope scope);

  protected LabelIterator getLabelIterator(Scope scope, LabelSet labels) {
    LabelSet.SortOrder sortOrder = getSortOrder(scope);

    LabelNameBucket bucket = getLabelNameBucket(scope);
    if (bucket != null) {
      return labels.getMatching(bucket, sortOrder);
    }

    if (systemOnly(scope)) {
      return labels.getSystem(sortOrder);
      
    } else if (systemAndNormal(scope)) {
      return labels.getAll(sortOrder);
    }

    Pattern pattern = getPattern(scope);
    if (pattern == null) {
      return labels.getNormal(sortOrder);
      
    } else {
      return labels.getNormal(sortOrder, pattern);
    }
  }

  protected Pattern getPattern(Scope scope) {
    // The pattern= attribute overrides the configured pattern; a blank or invalid pattern means no
    // filter.
    String patternSpec = getAttributeValue(ATTR_PATTERN, scope);
    if (patternSpec == null) {
      patternSpec = SimpleProperties.loadString(getConfiguration(), ATTR_PATTERN);
    }
    
    if (StringUtils.isNotBlank(patternSpec)) {
      try {
        return Pattern.compile(patternSpec);
        
      } catch (PatternSyntaxException e) {
        logWarning(scope, e, "There must be an invalid " + ATTR_PATTERN + "= attribute on this tag, or "
            + ATTR_PATTERN + "= property in its configuration");
      }
    }
    
    return null;
  }

  protected boolean systemOnly(Scope scope) {
    final String val = getAttributeValue(ATTR_SYSTEM, scope, null);
    return NativeTypeConversion.string2boolean(val, false);
  }
  
  protected boolean systemAndNormal(Scope scope) {
    final String val = getAttributeValue(ATTR_ALL, scope, null);
    return NativeTypeConversion.string2boolean(val, false);
  }
  
  protected LabelSet.SortOrder getSortOrder(Scope scope) {
    if (sortAlphabetically(scope)) {
      if (sortTodoFirst(scope)) {
        return LabelSet.StandardSortOrder.NAME_ALPHABETICAL_ASCENDING_TODO_DONE_FIRST;
      } else {
        return LabelSet.StandardSortOrder.NAME_ALPHABETICAL_ASCENDING;
      }
      
    } else if (sortTodoFirst(scope)) {
      return LabelSet.StandardSortOrder.TODO_DONE_FIRST;
    }

    return LabelSet.StandardSortOrder.NONE;
  }

  protected boolean sortAlphabetically(Scope scope) {
    return NativeTypeConversion.string2boolean(getAttributeValue(ATTR_SORT_ALPHABETICAL, scope), false);
  }
  
  protected boolean sortTodoFirst(Scope scope) {
    return NativeTypeConversion.string2boolean(getAttributeValue(ATTR_SORT_TODO_FIRST, scope), false);
  }
  
  protected boolean doOnThisPage(Scope scope) {
    // Unlike the other flags, onthispage= defaults to true.
    return NativeTypeConversion.string2boolean(getAttributeValue(ATTR_ON_THIS_PAGE, scope), true);
  }
  
  protected OnThisPage getOnThisPage(Scope scope) {
    // if onthispage is false then always return null here
    if (!doOnThisPage(scope)) {
      return null;
    }

    // if we're doing only system labels, then return null every time as well
    if (systemOnly(scope)) {
      return null;
    }

    // onthispage= must be true and system= must not be true
    return scope.getCurrentOnThisPage();
  }
  
  /**
   * Null by default; subclasses return a bucket to override every other selection attribute.
   */
  protected LabelNameBucket getLabelNameBucket(Scope scope) {
    return null;
  }
}
