package com.bralatix.sdk.view;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents a list of sections.
 * 
 * @see Section
 */
@Beta 
public interface SectionList extends Iterable<Section> {
  public enum Type {
    FRONTPAGE,    // (old style) main list, all projects, switchstr layouts 
    NEWSPAGE,     // project specific (dashboard), no switchstr, all (tablet) layouts
    USER_PROFILE, // user specific (dashboard), no switchstr, all (tablet) layouts
    DIGEST,       // sections that appear in email digests
    ENTRY,        // sections that appear in the single entry view
    SUBSCRIPTION, // sections that contain the sources for 'subscriptions' tags
    SDL_VARIABLE,    // sections that came about through a sdl variable
    PROPERTIES,
    OTHER;

    /**
     * See {@link #fromString(String, Type)}; provides null as the default if no type was recognized.
     */
    public static final Type fromString(String str) { 
      return fromString(str, null);
    }
    
    public static final Type fromString(String str, Type defaultType) {
      // Null, empty or whitespace-only input returns the default without lookup.
      if (StringUtils.isBlank(str)) {
        return defaultType;
      }
      
      // Aliases are checked first, lower-cased; e.g. "Dashboard" gives NEWSPAGE and
      // "user_subscription" gives SUBSCRIPTION, while other text falls back to matching the
      // constant name.
      return switch (str.toLowerCase()) {
        case "subscriptions", "user_subscriptions", "user_subscription" -> SUBSCRIPTION;
        case "sdlvariable" -> SDL_VARIABLE;
        case "dashboard" -> NEWSPAGE;
        case "user" -> USER_PROFILE;
        case "getproperty" -> PROPERTIES;
        default -> ObjectsUtil.enumFromString(Type.class, str, defaultType);
      };
    }
  };
  
  static SectionList getFrontpageSections(Context context) {
    return context.getJournal().getJournalProperties().getFrontpageSections(context);
  }
  
  static SectionList getSectionsFromStore(Context context, SectionList.Type propType,
      String storeCategory, String storeClassNs, Supplier<Project> projectProvider, 
      Supplier<User> userProvider, Supplier<TractionId> entryIdProvider) {
    // A missing property store is replaced with an empty one, so sections are still created from
    // no properties rather than failing.
    GetProperty store = SimpleProperties.getRequestedObjectProperties(context, storeCategory, projectProvider, userProvider);
    if (store == null) {
      store = SimpleProperties.emptyGetProperty();
    }
    // Each supplier is called exactly once, even when the store was missing.
    return context.getSdkFactory().createSections(store.getNamespace(storeClassNs), propType, projectProvider.get(), userProvider.get(), entryIdProvider.get());
  }

  public static SectionList getNewspageSections(Context context, Project project) {
    // A null project gives an empty newspage list instead of null.
    if (project == null) {
      return SimpleStaticSectionList.getEmptyInstance(context, SectionList.Type.NEWSPAGE);
    }
    
    return project.getSettings().getNewspageSections(context);
  }

  static SectionList getProfileSections(Context context, User user) {
    // A null user gives an empty profile list instead of null.
    if (user == null) {
      return SimpleStaticSectionList.getEmptyInstance(context, SectionList.Type.USER_PROFILE);
    }
    
    return user.getUserPreferences(context).getProfileSections();
  }
  
  /**
   * A null list counts as empty.
   */
  static boolean isEmpty(SectionList sections) {
    return sections == null || sections.isEmpty();
  }

  static boolean isNotEmpty(SectionList sections) {
    return !isEmpty(sections);
  }

  static boolean contains(SectionList sections, Section section) {
    if (sections == null) {
      return false;
    }
    return sections.contains(section);
  }
  
  Context getContext();
  
  Type getType();
  
  List<Section> get();
  
  @Override
  default Iterator<Section> iterator() {
    return get().iterator();
  }

  default int size() {
    return get().size();
  }

  default boolean isEmpty() {
    return get().isEmpty();
  }

  default boolean contains(Section section) {
    // A null section is never contained, even if the list holds a null.
    if (section == null) {
      return false;
    }
    return get().contains(section);
  }
    
  default Section get(int i) {
    // Indexes outside 0 to size-1 return null instead of throwing.
    if (i < 0) {
      return null;
    }
    
    List<Section> sections = get();
    return (i < sections.size()) ? sections.get(i) : null;
  }
  
  default Section getFirst() {
    List<Section> sections = get();
    if (sections.isEmpty()) {
      return null;
    }
    // get() is called a second time here, so it should return the same list on each call.
    return get().getFirst();
  }

  /** Returns the section only if there is exactly one section
   */
  default Section getOnly() {
    final List<Section> sections = get();
    // Null for both an empty list and a list of two or more.
    return (sections.size() == 1) ? sections.getFirst() : null;
  }
  
  default Stream<Section> stream() {
    return get().stream();
  }
  
  /**
   * Returns this section list if the predicate does not filter out any 
   * elements; otherwise, a simple static section list of the same type as this 
   * section list containing the matching elements is returned.
   */
  default public SectionList getFiltered(Predicate<? super Section> predicate) {
    if (predicate == null) {
      return this;
    }
    
    List<Section> list = get();
    List<Section> filteredList = list.stream().filter(predicate).collect(Collectors.toList()); 
    
    // Equal sizes mean nothing was removed, so the same instance is returned and identity checks
    // still match.
    if (list.size() == filteredList.size()) {
      return this;
    }
    else {
      // The filtered copy keeps this list's context and type.
      return SimpleStaticSectionList.createInstance(getContext(), getType(), filteredList);
    }
  }
}
