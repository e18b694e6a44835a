package com.bralatix.sdk.view;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.iter.ProjectCountIterator;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public interface ProjectActivity {
  enum SortOrder {
    NONE("none", null),
    DESCENDING_ACTIVITY("active", ProjectCount.DEFAULT_COMPARATOR),
    ASCENDING_ALPHABETICAL_PROJECT_DISPLAY_NAME("alpha", ProjectCount.ASCENDING_ALPHABETICAL_PROJECT_DISPLAY_NAME);
    
    private final String mnemonic;
    private final Comparator<? super ProjectCount> comparator;
    
    /**
     * Matching ignores case and accepts either the mnemonic ("alpha") or the constant name; blank
     * or unrecognised input gives defaultValue.
     */
    public static final SortOrder fromNameOrMnemonic(String nameOrMnemonic, SortOrder defaultValue) {
      if (StringUtils.isBlank(nameOrMnemonic)) {
        return defaultValue;
      }
      for (SortOrder value : values()) {
        if (nameOrMnemonic.equalsIgnoreCase(value.mnemonic) || nameOrMnemonic.equalsIgnoreCase(value.name())) {
          return value;
        }
      }
      return defaultValue;
    }
    
    SortOrder(String mnemonic, Comparator<? super ProjectCount> comparator) {
      this.mnemonic = mnemonic;
      this.comparator = comparator;
    }
    
    public final String getMnemonic() {
      return mnemonic;
    }
    
    /**
     * NONE has no comparator, so the list keeps its order; otherwise the list is sorted in place
     * and must be modifiable.
     */
    public final void applySort(List<? extends ProjectCount> list) {
      if (comparator != null) {
        list.sort(comparator);
      }
    }
  }
  
  /**
   * Returns a ProjectCount object for the specified project.
   */
  public ProjectCount getCount(Project proj, boolean includeHidden);

  /**
   * This method returns a ProjectCountIterator which will contain activity counts for the specified projects.
   * 
   * Use the getRemainingCounts forms of this method (without a 'projects' argument) if you wish to simply 
   * work with all active projects in the user's journal.
   */
  public ProjectCountIterator getCounts(Set<? extends Project> projects, SortOrder sortOrder, boolean onlyDirectChildProjects, boolean includeHidden);

  /**
   * This method will return all ProjectCounts for all active projects in the current journal.
   */
  public ProjectCountIterator getRemainingCounts(SortOrder sortOrder, boolean onlyDirectChildProjects, boolean includeHidden);
  
  /**
   * Same as the three-argument form with one more flag passed to the implementation.
   */
  public ProjectCountIterator getRemainingCounts(SortOrder sortOrder, boolean onlyDirectChildProjects, boolean includeHidden, boolean extraOption);
}
