/*
 * Looks up view sections from three sources: a property store found by store type, a project's
 * newspage settings, or a user's profile preferences. Each method returns an immutable copy, or an
 * empty list when its source (store, project or user) is missing.
 */
package com.bralatix.sdk.util;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.SectionList;

import java.util.List;
import java.util.function.Supplier;

public final class SectionsUtil {

    private SectionsUtil() {
    }
    
    
    
    public static final List<? extends Section> getSectionsFromStore(Context context, final Section.PropertyType propType, final String storeType, final String propName,
            Supplier<Project> projectProvider, Supplier<User> userProvider, Supplier<TractionId> entryIdProvider) {
        
        // The project and user suppliers are read here for the lookup and read again for
        // createSections, so both should return consistent values.
        GetProperty store = SimpleProperties.getRequestedObjectProperties(context, storeType, projectProvider, userProvider);
        if (store == null) {
            return ImmutableList.of();
        }
        
        // The property type is mapped to SectionList.Type by constant name; valueOf throws
        // IllegalArgumentException if SectionList.Type has no constant of that name.
        return ImmutableList.copyOf(context.getSdkFactory().createSections(store.getNamespace(propName), SectionList.Type.valueOf(propType.name()), projectProvider.get(), userProvider.get(), entryIdProvider.get())); 
    }
    
    
    public static final List<? extends Section> getNewspageSections(Context context, Project project) {
        if (project == null) {
            return ImmutableList.of();
        }
        
        return ImmutableList.copyOf(project.getSettings().getNewspageSections(context));
    }
    
    
    public static final List<? extends Section> getProfileSections(Context context, User user) {
        if (user == null) {
            return ImmutableList.of();
        }
        
        return ImmutableList.copyOf(user.getUserPreferences(context).getProfileSections());
    }
    
}
