/*
 * Provides activity counts for projects: for a given array of projects, for the remaining projects
 * (with or without hidden ones), or for a single project. SortOrder pairs a short mnemonic with
 * one of the comparators defined on ProjectCount, and applySort orders a caller's list in place.
 * NONE has no comparator, so a list sorted with it keeps its order.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.iter.ProjectCountIterator;

import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public interface ProjectActivity {

    enum SortOrder {
        NONE("none", null),
        DESCENDING_ACTIVITY("active", ProjectCount.DEFAULT_COMPARATOR),
        ASCENDING_ALPHABETICAL_PROJECT_DISPLAY_NAME("alpha", ProjectCount.ASCENDING_ALPHABETICAL_PROJECT_DISPLAY_NAME);

        private final String mnemonic;

        private final Comparator<? super ProjectCount> comparator;

        /**
         * Compares case-insensitively against each constant's mnemonic and then its name, in
         * declaration order. For example, "ALPHA" and
         * "ascending_alphabetical_project_display_name" both give the third constant, while null,
         * blank or unknown input returns defaultValue.
         */
        public static final SortOrder fromNameOrMnemonic(String nameOrMnemonic, SortOrder defaultValue){
            if(StringUtils.isBlank(nameOrMnemonic)){
                return defaultValue;
            }
            for(SortOrder value: SortOrder.values()){
                if(nameOrMnemonic.equalsIgnoreCase(value.mnemonic) || nameOrMnemonic.equalsIgnoreCase(value.name())){
                    return value;
                }
            }
            return defaultValue;
        }

        private SortOrder(String mnemonic, Comparator<? super ProjectCount> comparator){
            this.mnemonic = mnemonic;
            this.comparator = comparator;
        }

        public final String getMnemonic(){
            return this.mnemonic;
        }


        /**
         * When a comparator exists, the list is sorted in place, so it must be mutable.
         */
        public final void applySort(List<? extends ProjectCount> list){
            if(null != this.comparator){
                list.sort(this.comparator);
            }
        }
    }

    ProjectCountIterator getCounts(Project[] projects, SortOrder sortOrder, boolean withDetails, boolean withInactive);

    ProjectCountIterator getRemainingCounts(SortOrder sortOrder, boolean withDetails, boolean withInactive);

    ProjectCountIterator getRemainingCounts(SortOrder sortOrder, boolean withDetails, boolean withInactive, boolean withHidden);

    ProjectCount getCount(Project p, boolean withDetails);

}
