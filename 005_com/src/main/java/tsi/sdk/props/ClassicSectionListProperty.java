package tsi.sdk.props;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.Section.PropertyType;
import com.bralatix.sdk.view.SimpleSection;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.Engine;
import core.traction.journal.atom.PreviewInfo;
import core.traction.journal.atom.TractionId_;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Responsible for handling/storing the ClassicSectionProperty objects.
 * 
 * 
 */
public final class ClassicSectionListProperty {
  // data property name
  public static final String PROP_DATA = "data";

  // boolean property name
  public static final String PROP_UPGRADED = "upgraded";

  /**
   * Helper factory to create the raw list of {@link ClassicSectionProperty}'s
   * from just a serialized string. This will return NULL if the string
   * cannot be read as a map.
   * 
   * @param data
   *          the serialized string
   * @return the list of raw ClassicSectionProperty's
   */
  public static final List<ClassicSectionProperty> loadRawSectionProperties(String data) {
    // A string that cannot be read as a map yields null, not an empty list, so callers can tell
    // failure from no sections.
    Map<String, String> map = NativeTypeConversion.stringToMap(data);
    if (map == null) {
      return null;
    }

    List<ClassicSectionProperty> sectionProperties = new ArrayList<>();
    ComplexPropertyList<ClassicSectionProperty> propList = new ComplexPropertyList<>(
        null, sectionProperties, ClassicSectionProperty.class);
    // The list fills the passed ArrayList in place, which is why that list is returned rather than
    // propList.
    propList.loadInstance(SimpleProperties.asGetProperty(map));
    return sectionProperties;
  }

  /**
   * Helper to check if a serialized set of ClassicSectionProperty's contains one with
   * a matching id or number (will check id first if specified). This will
   * return false if there was an error loading the string, etc.
   * 
   * @param data
   *          the serialized string
   * @param id
   *          the id or number of the section to search for
   * @return TRUE if a ClassicSectionProperty matches the id or number
   */
  public static final boolean hasMatchingSection(String data, String id) {
    List<ClassicSectionProperty> sectionProperties = loadRawSectionProperties(data);
    if (sectionProperties == null) {
      return false;
    }

    // Integer.MIN_VALUE marks a non-numeric id so it matches by id only, assuming no section uses
    // that number.
    int number = NativeTypeConversion.stringToInt(id, Integer.MIN_VALUE);

    return sectionProperties.stream().anyMatch(
        prop -> Objects.equals(id, prop.getId()) ||
            number == prop.getNumber());
  }

  /**
   * Helper to create an initialized (loaded) instance from the serialized
   * data.
   * 
   * @param propType
   *          the type of list this really is for
   * @param data
   *          the serialized version
   * @param project
   *          the project the list belongs to
   * @param user
   *          the user the list belongs to
   * @param containingEntryId
   *          the entry this belongs to... can be null
   * @return the initialized (loaded) instance
   */
  public static final ClassicSectionListProperty createInitializedInstance(Section.PropertyType propType,
      String data, Project project, User user, TractionId containingEntryId) {
    return createInitializedInstance(
        propType,
        SimpleProperties.asGetProperty(ImmutableMap.of(PROP_DATA, data)),
        project, user, containingEntryId);
  }

  public static final ClassicSectionListProperty createInitializedInstance(Section.PropertyType propType,
      GetProperty store, Project project, User user, TractionId containingEntryId) {
    ClassicSectionListProperty ret = new ClassicSectionListProperty(propType, project, user, containingEntryId);
    ret.loadInstance(store);
    return ret;
  }

  /**
   * Helper to test if two have the same type and scope, or neither of them have those
   * (both null).
   * 
   * @param p1
   *          the first to check
   * @param p2
   *          the second
   * @return TRUE if they have the same type and scope
   */
  public static final boolean haveSameTypeAndScope(
      ClassicSectionListProperty p1,
      ClassicSectionListProperty p2) {
    if (p1 == p2) {
      return true;
    }
    // p1 is null and p2 is not, since identical references already returned true.
    if (p1 == null) {
      return false;
    }
    return p1.hasSameTypeAndScope(p2);
  }

  // only ENTRY lists are scoped to an entry
  private static final long getUseEntryFqid(PropertyType propType,
      TractionId entryId) {
    if (entryId != null && propType == PropertyType.ENTRY) {
      // Uses the original id's fqid, so preview ids of one entry share a scope.
      return entryId.getOriginal().getFqid();
    }
    // -1 marks "no entry" for every non-ENTRY list and for a null entry id.
    return -1;
  }

  private static final PreviewInfo getUsePreviewInfo(PropertyType propType,
      TractionId entryId) {
    if (entryId != null && propType == PropertyType.ENTRY) {
      return ((TractionId_) entryId).getPreviewInfo();
    }
    return null;
  }

  private final PropertyType propType;
  private final int projectId;
  private final int userId;
  private final long entryFqid;
  private final PreviewInfo preview;

  // starts false since we would LOAD/SAVE to actually UPGRADE
  // so we always default to false
  private boolean upgraded = false;

  // will be NULL or the loaded list.
  private List<ClassicSectionProperty> sectionProperties;

  public ClassicSectionListProperty(PropertyType propType,
      Project project, User user, TractionId entryId) {
    // A null project becomes -1 and a null user -102; these sentinels take part in scope
    // comparison and lookups.
    this(propType,
        project == null ? -1 : project.getId(),
        user == null ? -102 : user.getId(),
        getUseEntryFqid(propType, entryId),
        getUsePreviewInfo(propType, entryId));
  }

  private ClassicSectionListProperty(PropertyType propType, int projectId,
      int userId, long entryFqid, PreviewInfo preview) {
    this.propType = propType;
    this.projectId = projectId;
    this.userId = userId;
    this.entryFqid = entryFqid;
    this.preview = preview;
  }

  public final boolean hasSameTypeAndScope(ClassicSectionListProperty otherSectionListProperty) {
    if (otherSectionListProperty == null) {
      return false;
    }

    // preview is left out, so lists differing only in preview info count as the same scope.
    if (propType != otherSectionListProperty.propType ||
        projectId != otherSectionListProperty.projectId ||
        userId != otherSectionListProperty.userId ||
        entryFqid != otherSectionListProperty.entryFqid) {
      return false;
    }
    return true;
  }

  @Override
  public final boolean equals(Object other) {
    if (other instanceof ClassicSectionListProperty) {
      ClassicSectionListProperty otherSectionListProperty = (ClassicSectionListProperty) other;

      if (hasSameTypeAndScope(otherSectionListProperty) &&
          Objects.equals(sectionProperties, otherSectionListProperty.sectionProperties)) {
        return true;
      }
      return false;
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Uses the same fields as equals, leaving out preview and upgraded, which keeps the hashCode
    // contract.
    return Objects.hash(propType, projectId, userId, entryFqid, sectionProperties);
  }

  @Override
  public final String toString() {
    final StringBuilder ret = new StringBuilder();
    ret.append("SectionListProperty:");
    ret.append(propType);
    ret.append('[');
    ret.append("proj:");
    ret.append(ObjectsUtil.safeToString(getProject(), "(none)"));
    ret.append(",user:");
    ret.append(ObjectsUtil.safeToString(getProfileUser(), "(none)"));
    ret.append(",entry:");
    ret.append(ObjectsUtil.safeToString(getEntryId(), "(none)"));
    ret.append(",sections:");
    if (sectionProperties == null) {
      ret.append("(not loaded)");
    } else {
      ret.append(StringUtil.join(sectionProperties.stream()
          .map(s -> "{" + s + "}").iterator(), ','));
    }
    return ret.toString();
  }

  public final ClassicSectionListProperty copy() {
    // Copies only the scope; sections stay unloaded (null) and upgraded resets to false.
    return new ClassicSectionListProperty(propType, projectId, userId, entryFqid, preview);
  }

  /**
   * Access the {@link User}, if there is one or null if the
   * stored user id refers to no valid user.
   */
  public final User getProfileUser() {
    User user = Engine.atoms.getUser(userId);
    // Assumes getUser always returns an object, checking validity instead of null.
    if (user.isValid()) {
      return user;
    }
    return null;
  }

  /**
   * Access the {@link Project}, if there is one or null if the
   * stored project id refers to no valid project.
   */
  public Project getProject() {
    Project project = Engine.atoms.getProject(projectId);
    return project.isValid() ? project : null;
  }

  public TractionId getEntryId() {
    TractionId entryId = Engine.atoms.getPreviewEntryId(entryFqid, preview);
    return entryId.isValid() ? entryId : null;
  }

  public final PropertyType getType() {
    return propType;
  }

  public final boolean getOfferUpgrade() {
    return !upgraded;
  }

  /**
   * Returns the normal sections if the skin uses sections, otherwise the
   * old-blog compatible ones.
   *
   * @param ctx
   *          the context to bind to
   * @return the list of sections
   */
  public final List<? extends Section> getSections(Context ctx) {
    if (ctx.getViewAssembly().getSkin().getUseSections()) {
      return getSectionsNormal(ctx);
    } else {
      return getSectionsOldBlog(ctx);
    }
  }

  /**
   * Helper to check if this ClassicSectionListProperty supports the given id or numerical
   * ClassicSectionProperty. Will return false if no sections at all and can be used safely
   * if there is an error.
   * 
   * @param id
   *          the id or number
   * @return TRUE if there is a matching ClassicSectionProperty
   */
  public final boolean hasWithIdOrNumber(String id) {
    if (sectionProperties == null) {
      return false;
    }

    int number = NativeTypeConversion.stringToInt(id, Integer.MIN_VALUE);

    return sectionProperties.stream().anyMatch(
        prop -> Objects.equals(id, prop.getId()) ||
            number == prop.getNumber());
  }

  /**
   * @return the property objects
   */
  public final List<ClassicSectionProperty> getSectionProperties() {
    // Throws if the list was never loaded or failed to load, because sectionProperties is then
    // null.
    return new ArrayList<>(sectionProperties);
  }

  /**
   * Returns the "Real" (not "old-blog") list of {@link Section}s.
   * 
   * @return the real sections
   */
  public final List<? extends Section> getSectionsNormal(Context ctx) {
    // Like getSectionProperties, this needs a loaded list and fails when sectionProperties is
    // null.
    return sectionProperties
        .stream()
        .map(property -> property.createSection(ctx))
        .collect(Collectors.toList());
  }

  /**
   * Returns the List of sections for a request, repeating each group of
   * repeating sections once per project of the request.
   * 
   * @param jrequest
   *          the request consuming the sections
   * @return the list of sections for the request
   */
  public List<? extends Section> getSections(CJournalRequest jrequest) {
    if (sectionProperties == null) {
      return null;
    }
    ArrayList<ClassicSectionProperty> properties = new ArrayList<ClassicSectionProperty>();
    for (int i = 0, il = sectionProperties.size(); i < il; i++) {
      ClassicSectionProperty cur = sectionProperties.get(i);
      if (cur.repeat) {
        final ArrayList<ClassicSectionProperty> repeat = new ArrayList<ClassicSectionProperty>();
        repeat.add(cur);
        // allow us to group the repeating sections
        for (int j = i + 1; j < il; j++) {
          if (sectionProperties.get(j).repeat) {
            repeat.add(sectionProperties.get(j));
            i = j;
          } else {
            break;
          }
        }
        Project[] projs = jrequest.getProjects();
        // Output goes project by project: with sections A,B and projects P,Q it is A@P, B@P, A@Q,
        // B@Q.
        for (Project proj : projs) {
          for (ClassicSectionProperty sectionProperty : repeat) {
            cur = sectionProperty;
            ClassicSectionProperty curp = cur.forProject(proj);
            properties.add(curp);
          }
        }
      } else {
        properties.add(cur);
      }
    }
    ArrayList<Section> ret = new ArrayList<Section>(properties.size());
    for (ClassicSectionProperty property : properties) {
      ret.add(property.createSection(jrequest.getContext()));
    }
    return ret;
  }

  /**
   * Guarantees a fallback for old content mode sections.
   */
  @Deprecated
  public final List<? extends Section> getSectionsOldBlog(Context ctx) {
    final Skin skin = ctx.getViewAssembly().getSkin();
    // The numbers 0 and 1 give the two fallback sections fixed positions, articles first.
    ClassicSectionProperty articles = new ClassicSectionProperty(0, this);
    articles.id = "articles";
    articles.type = "recent";
    articles.min = skin.getRecentArticlesMin();
    articles.max = skin.getRecentArticlesMax();
    articles.size = skin.getRecentArticlesSize();
    articles.indexEntryTypeListSpec = "content";
    ClassicSectionProperty comments = new ClassicSectionProperty(1, this);
    comments.id = "comments";
    comments.type = "recent";
    comments.min = skin.getRecentCommentsMin();
    comments.max = skin.getRecentCommentsMax();
    comments.size = skin.getRecentCommentsSize();
    comments.indexEntryTypeListSpec = "comment";
    return ImmutableList.of(new SimpleSection(ctx, articles), new SimpleSection(ctx, comments));
  }

  public boolean loadInstance(GetProperty store) {
    String data = SimpleProperties.loadString(store, PROP_DATA);
    boolean success = loadInstance(data);
    // Loaded even when the data fails to parse, so the flag survives bad section data.
    upgraded = SimpleProperties.loadBoolean(store, PROP_UPGRADED, false);
    return success;
  }

  public boolean loadInstance(String data) {
    // On failure this leaves sectionProperties null, dropping any earlier list.
    sectionProperties = loadRawSectionProperties(data);
    if (sectionProperties == null) {
      return false;
    }

    // connect to us
    for (ClassicSectionProperty section : sectionProperties) {
      section.setSectionListProperty(this);
    }
    return true;
  }

  public void saveInstance(GetPutProperty store) {
    saveInstance(store, false);
  }

  public void saveUpgrade(GetPutProperty store) {
    saveInstance(store, true);
  }

  private void saveInstance(GetPutProperty store, boolean upgraded) {
    HashMap<String, String> map = new HashMap<>();
    GetPutProperty tempstore = SimpleProperties.asGetPutProperty(map);

    final List<ClassicSectionProperty> toSave;
    if (sectionProperties == null) {
      // An unloaded list is saved as empty rather than skipped, so the stored data is always
      // replaced.
      toSave = new ArrayList<ClassicSectionProperty>(0);
    } else {
      // make it a "new" list
      toSave = new ArrayList<ClassicSectionProperty>(sectionProperties);
    }

    ComplexPropertyList<ClassicSectionProperty> list = new ComplexPropertyList<ClassicSectionProperty>(
        null, toSave, ClassicSectionProperty.class);
    list.saveInstance(tempstore);

    // always new value
    SimpleProperties.saveBoolean(store, PROP_UPGRADED, upgraded || this.upgraded, false);

    SimpleProperties.saveMap(store, PROP_DATA, map, false);
  }

  public ClassicSectionListPropertyInterface getSectionEditingInterface() {
    return new ClassicSectionListPropertyInterface(this);
  }

  /**
   * Derives a new ClassicSectionListProperty from this instance, but with
   * the given list of ClassicSectionProperty's as the sections.
   * 
   * @param newSectionProperties
   *          the new section properties... note this is COPIED!
   * @return the "copy"
   */
  public final ClassicSectionListProperty getWithNewSections(List<ClassicSectionProperty> newSectionProperties) {
    ClassicSectionListProperty updated = copy();
    // Copied, so later changes to the caller's list do not affect this instance.
    updated.sectionProperties = new ArrayList<>(newSectionProperties);
    updated.upgraded = upgraded;

    // rejigger the lists
    for (ClassicSectionProperty sectionProperty : updated.sectionProperties) {
      sectionProperty.setSectionListProperty(updated);
    }
    return updated;
  }
}
