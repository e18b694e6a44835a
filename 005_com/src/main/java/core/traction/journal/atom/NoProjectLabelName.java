/*
 * Immutable label name that belongs to no project and holds its name, type, active and new flags,
 * description, icon and an optional display-name function. Instances come only from the two static
 * factories, which accept a name only if LabelNameUtil.isValidCategoryName allows it and otherwise
 * throw IllegalLabelNameException. Project-context arguments are ignored throughout: the id is -1,
 * the UUID and project are null, and the label always reports itself valid.
 * getEquivalentInOtherProject turns it into the real label of the same name in a given project by
 * parsing a qualified spec through the context's rapid selector.
 */
package core.traction.journal.atom;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.util.IconFile;
import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.UUID;
import java.util.function.BiFunction;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * LabelName implementation that doesn't have any Project.
 */
public final class NoProjectLabelName implements LabelName {

  private final String name;
  private final LabelType type;
  private final boolean active;
  private final boolean isNew;
  private final String desc;
  private final IconFile iconFile;
  /**
   * Receives getName() and the request; when null, display names fall back to the plain name.
   */
  private final BiFunction<String, CJournalRequest, String> displayNameProvider;

  private static final BiFunction<String, CJournalRequest, String> getRemovePrefixDisplayNameProvider(
      final String prefix) {
    // Removes the prefix case-insensitively, e.g. prefix "sys_" turns "SYS_alpha" into "alpha"; a
    // name that does not start with the prefix is returned unchanged.
    return (getNameValue, jrequest) -> StringUtils.removeStartIgnoreCase(getNameValue, prefix);
  }

  /**
   * The prefix affects only the display names; getName and the rapid-selector formats keep the
   * full name.
   */
  public static final NoProjectLabelName createInstanceWithOmittedPrefixForDisplayName(final String name,
      final LabelType type, final boolean active, final boolean isNew, final String desc, final IconFile iconFile,
      final String prefix)
      throws IllegalLabelNameException {
    if (LabelNameUtil.isValidCategoryName(name)) {
      return new NoProjectLabelName(name, type, active, isNew, desc, iconFile, getRemovePrefixDisplayNameProvider(
          prefix));
    }
    throw new IllegalLabelNameException("'" + name + "' is not a legal label name.");

  }

  /**
   * displayNameProvider may be null, in which case display names equal the name.
   */
  public static final NoProjectLabelName createInstance(final String name, final LabelType type, final boolean active,
      final boolean isNew, final String desc, final IconFile iconFile,
      final BiFunction<String, CJournalRequest, String> displayNameProvider) throws IllegalLabelNameException {
    if (LabelNameUtil.isValidCategoryName(name)) {
      return new NoProjectLabelName(name, type, active, isNew, desc, iconFile, displayNameProvider);
    }
    throw new IllegalLabelNameException("'" + name + "' is not a legal label name.");

  }

  private NoProjectLabelName(final String name, final LabelType type, final boolean active, final boolean isNew,
      final String desc, final IconFile iconFile,
      final BiFunction<String, CJournalRequest, String> displayNameProvider) {
    this.name = name;
    // A null type is stored as LabelType.TOPIC, so getType never returns null.
    this.type = (LabelType) ObjectUtils.defaultIfNull(type, LabelType.TOPIC);
    this.active = active;
    this.isNew = isNew;
    this.desc = desc;
    this.iconFile = iconFile;
    this.displayNameProvider = displayNameProvider;
  }

  /**
   * Ordering ignores case, so "Alpha" and "ALPHA" compare as 0.
   */
  @Override
  public final int compareTo(final LabelName other) {
    return String.CASE_INSENSITIVE_ORDER.compare(getName(), other.getName());
  }

  @Override
  public final Project getProject() {
    return null;
  }

  @Override
  public final String getRapidSelectorFormat() {
    // A null project qualifier is passed, so the result is the same for every context argument.
    return LabelNameUtil.getRapidSelectorFormattedLabelName(null, getName(), isNew());
  }

  @Override
  public final String getRapidSelectorFormat(final Project context) {
    return getRapidSelectorFormat();
  }

  @Override
  public final String getCompactRapidSelectorFormat() {
    return getCompactRapidSelectorFormat(null);
  }

  @Override
  public final String getCompactRapidSelectorFormat(final Project context) {
    return LabelNameUtil.getCompactRapidSelectorFormattedLabelName(null, getName(), isNew());
  }

  @Override
  public final String getName() {
    return name;
  }

  @Override
  public final long getId() {
    // -1 is a fixed id, since this label has no stored record.
    return -1;
  }

  @Override
  public final UUID getUuid() {
    return null;
  }

  @Override
  public final String getLocalName() {
    return getName();
  }

  @Override
  public final String getName(final Project context) {
    return getName();
  }

  @Override
  public final String getDisplayName(final CJournalRequest jrequest) {
    if (displayNameProvider == null) {
      return getName();
    }
    return displayNameProvider.apply(getName(), jrequest);
  }

  @Override
  public final String getLocalDisplayName(final CJournalRequest jrequest) {
    if (displayNameProvider == null) {
      return getLocalName();
    }
    // The provider receives getName(), which here is the same as getLocalName().
    return displayNameProvider.apply(getName(), jrequest);
  }

  @Override
  public final String getShortName() {
    return getName();
  }

  @Override
  public final String getShortName(final Project context) {
    return getName();
  }

  @Override
  public final boolean isSameShortName(final String shortName) {
    return LabelNameUtil.hasSameShortName(this, shortName);
  }

  @Override
  public final boolean isActive() {
    return active;
  }

  @Override
  public final Icon getIcon(final CJournalRequest jrequest) {
    if (iconFile == null) {
      return null;
    }
    return iconFile.getImage(jrequest);
  }

  @Override
  public final String getDescription(final CJournalRequest jrequest) {
    return desc;
  }

  @Override
  public final boolean isValid() {
    // Always true, so callers that check validity treat this label as usable.
    return true;
  }

  @Override
  public final boolean isNew() {
    return isNew;
  }

  @Override
  public final LabelType getType() {
    return type;
  }

  @Override
  public final String getSystemType() {
    return null;
  }

  @Override
  public final boolean isSystem() {
    return false;
  }

  @Override
  public final TractionId getTractionId() {
    return null;
  }

  @Override
  public final String toString() {
    return getName();
  }

  /**
   * Looks up the label with the same name in the given project,
   * or null if it can't be seen or parsed there.
   */
  public LabelName getEquivalentInOtherProject(final Context context, final Project project) {
    // With no target project there is nothing to map into, so the label itself is returned.
    if (project == null) {
      return this;
    }
    // Labels the caller may not see in the target project yield null before any parsing is tried.
    if (!context.getSecurityManager().checkSeeLabelsQ(project)) {
      return null;
    }
    // The spec is qualified with the target project's name, so the parser resolves it within that
    // project.
    final String lookupName = LabelNameUtil.getRapidSelectorFormattedLabelName(project.getName(), getName(), isNew());
    try {
      return context.getRapidSelector().parseLabelName(lookupName, project);
    } catch (final UnrecognizedLabelException e) {
      Debug.logWarning(Debug.sdk, e, "Failed to parse label name spec " + lookupName);
      return null;
    }
  }

}
