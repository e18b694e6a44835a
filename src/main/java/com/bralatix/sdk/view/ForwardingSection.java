/*
 * Implements Section by routing every method to the section returned from delegate(), so a
 * subclass can change selected answers and inherit the rest. The static
 * getSectionWithLimitedMaximum decides whether a cap on getMax is needed and, if so, wraps the
 * section in the private SectionWithNewMaximum, which holds the original section as its delegate
 * and overrides only getMax. Because no method here caches, callers see the delegate's current
 * answers on every call except for the overridden ones.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * Forwarding implementation of section that forwards the section contract
 * to a wrapped section.
 * <p>
 * Forwarding implementations can be generated that override particular fields
 * of interest, such as {@link #getMax()}.
 * 
 * @see #getSectionWithLimitedMaximum(Section, int)
 */
public abstract class ForwardingSection implements Section {
  
  /**
   * Returns the section that this forwarding section should be delegating
   * methods to.
   * 
   * @return the underlying delegate
   */
  protected abstract Section delegate();

  /**
   * Every forwarding method follows this pattern: delegate() is called per invocation and its
   * result returned unchanged, so a subclass decides the target section and any exception from the
   * delegate passes straight through.
   */
  @Override
  public Context getContext() {
    return delegate().getContext();
  }

  @Override
  public String getId() {
    return delegate().getId();
  }

  @Override
  public String getUniqueId() {
    return delegate().getUniqueId();
  }

  @Override
  public int getNumber() {
    return delegate().getNumber();
  }

  @Override
  public boolean getActive() {
    return delegate().getActive();
  }

  @Override
  public String getUrl(TractionUrlGenerator urlgen) {
    return delegate().getUrl(urlgen);
  }

  @Override
  public String getTitle() {
    return delegate().getTitle();
  }

  @Override
  public int getShowTitle() {
    return delegate().getShowTitle();
  }

  @Override
  public boolean shouldShowTitle(Scope scope) {
    return delegate().shouldShowTitle(scope);
  }

  /**
   * Scope hooks are forwarded too, so wrapping a section keeps whatever the delegate does to the
   * scope before and after its entries; a subclass overriding one of these replaces that behaviour
   * unless it calls delegate() itself.
   */
  @Override
  public void onBeforeSectionEntries(Scope scope) {
    delegate().onBeforeSectionEntries(scope);
  }

  @Override
  public void onAfterSectionEntries(Scope scope) {
    delegate().onAfterSectionEntries(scope);
  }

  @Override
  public boolean isInSectionEntries(Scope scope) {
    return delegate().isInSectionEntries(scope);
  }

  @Override
  public String getDescription() {
    return delegate().getDescription();
  }

  @Override
  public String getType() {
    return delegate().getType();
  }

  @Override
  public String getSearch() {
    return delegate().getSearch();
  }

  /**
   * The supplied now is passed on untouched, so the focus range is computed entirely by the
   * delegate.
   */
  @Override
  public DateRange getFocusRange(Date now) {
    return delegate().getFocusRange(now);
  }

  @Override
  public boolean hasFocusRange() {
    return delegate().hasFocusRange();
  }

  @Override
  public int getMin() {
    return delegate().getMin();
  }

  /**
   * Overridden by SectionWithNewMaximum to return the cap instead of the delegate's value.
   */
  @Override
  public int getMax() {
    return delegate().getMax();
  }

  @Override
  public boolean getDuplicates() {
    return delegate().getDuplicates();
  }

  @Override
  public String getLabels() {
    return delegate().getLabels();
  }

  @Override
  public String getCollectionKey() {
    return delegate().getCollectionKey();
  }

  @Override
  public int getSize() {
    return delegate().getSize();
  }

  @Override
  public int getWidth() {
    return delegate().getWidth();
  }

  @Override
  public char getVolume() {
    return delegate().getVolume();
  }

  @Override
  public boolean getRepeat() {
    return delegate().getRepeat();
  }

  @Override
  public TractionId getTractionId() {
    return delegate().getTractionId();
  }

  @Override
  public Project getProject() {
    return delegate().getProject();
  }

  @Override
  public String getProj() {
    return delegate().getProj();
  }

  @Override
  public int getSort() {
    return delegate().getSort();
  }

  @Override
  public boolean getShowAdd() {
    return delegate().getShowAdd();
  }

  @Override
  public String getLabelsForAdd() {
    return delegate().getLabelsForAdd();
  }

  @Override
  public boolean getRequireConfirmForAdd() {
    return delegate().getRequireConfirmForAdd();
  }

  @Override
  public TractionId[] getTractionIds() {
    return delegate().getTractionIds();
  }

  @Override
  public String getAuthorId() {
    return delegate().getAuthorId();
  }

  @Override
  public User getSearchAuthor() {
    return delegate().getSearchAuthor();
  }

  @Override
  public User getSearchTargetUser() {
    return delegate().getSearchTargetUser();
  }

  @Override
  public boolean showCompleted() {
    return delegate().showCompleted();
  }

  @Override
  public boolean getShowTitles() {
    return delegate().getShowTitles();
  }

  @Override
  public boolean getShowDetails() {
    return delegate().getShowDetails();
  }

  @Override
  public boolean getShowLabels() {
    return delegate().getShowLabels();
  }

  @Override
  public boolean getShowComments() {
    return delegate().getShowComments();
  }

  @Override
  public boolean getShowAttachments() {
    return delegate().getShowAttachments();
  }

  @Override
  public String getSearchEngineFilter() {
    return delegate().getSearchEngineFilter();
  }

  @Override
  public String getSearchEngineSort() {
    return delegate().getSearchEngineSort();
  }

  @Override
  public String getDocTypes() {
    return delegate().getDocTypes();
  }

  @Override
  public String getDocStatuses() {
    return delegate().getDocStatuses();
  }

  @Override
  public String getSearchEngineQueryType() {
    return delegate().getSearchEngineQueryType();
  }

  @Override
  public TractionId getTemplateId() {
    return delegate().getTemplateId();
  }

  @Override
  public EntryClass getEntryClass() {
    return delegate().getEntryClass();
  }

  @Override
  public PropertyType getPropertyType() {
    return delegate().getPropertyType();
  }

  /**
   * Add permission and the add-project choices in this and the next two methods come from the
   * delegate, so a capped section allows adding exactly when the original does.
   */
  @Override
  public boolean canAdd() {
    return delegate().canAdd();
  }

  @Override
  public Project getRequiredProjectForAdd() {
    return delegate().getRequiredProjectForAdd();
  }

  @Override
  public Project getDefaultProjectForAdd() {
    return delegate().getDefaultProjectForAdd();
  }

  @Override
  public String getEntryTypeFilterSpecificTypes() {
    return delegate().getEntryTypeFilterSpecificTypes();
  }

  @Override
  public boolean includeEmptyThreads() {
    return delegate().includeEmptyThreads();
  }
  
  /**
   * Returns a forwarding section that adjusts {@link #getMax()} (the max
   * section display limit) for the supplied section and new overriding maximum.
   * 
   * @param section the section to override the maximum for
   * @param limitingMaximum the new maximum that cannot be exceeded for the
   *   section. If no new maximum should be applied, provide a maximum of
   *   {@code <= 0} to return the input section.
   * 
   * @return the section with an overridden maximum
   */
  public static final Section getSectionWithLimitedMaximum(Section section,
      int limitingMaximum) {
    // A non-positive cap means no limit is requested: limitingMaximum 0 or -3 returns the same
    // section object, unwrapped.
    if(limitingMaximum <= 0) return section;
    
    final int currentMax = section.getMax();
    // The section is also returned unchanged when it already has a positive maximum no larger than
    // the cap: a current maximum of 20 with a cap of 50 gives back the original section. A current
    // maximum of 0 or less fails the first test and falls through to wrapping.
    if(currentMax > 0 && currentMax <= limitingMaximum) return section;
    
    // Reached when the current maximum is above the cap or not positive: a current maximum of 100
    // or 0 with a cap of 50 both yield a wrapper whose getMax is 50.
    return new SectionWithNewMaximum(section, limitingMaximum); 
  }
  
  /**
   * This overrides only getMax. Every other method forwards to the
   * wrapped section.
   */
  private static final class SectionWithNewMaximum extends ForwardingSection {
    /**
     * Wrapped section; every call except getMax goes to it through delegate().
     */
    private final Section section;
    /**
     * Always positive, since the factory returns early for caps of 0 or less.
     */
    private final int newMaximum;
    
    private SectionWithNewMaximum(Section section, int newMaximum) {
      this.section = section;
      this.newMaximum = newMaximum;
    }

    @Override
    protected final Section delegate() {
      return section;
    }

    /**
     * Returns the cap without consulting the wrapped section, so later changes to its maximum are
     * not reflected.
     */
    @Override
    public final int getMax() {
      return newMaximum;
    }
  }

}
