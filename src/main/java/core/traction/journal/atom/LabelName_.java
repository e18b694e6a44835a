package core.traction.journal.atom;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.IconFile;
import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.sdk.LabelNameProperties;

import java.util.Objects;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tsi.rs.RsProjectTypeValue;
import tsi.sdk.JournalRequest_;
import tsi.sdk.ReferenceType_;

/**
 * Base label name keyed by a numeric catid; -1 marks a label without a stored id.
 */
public abstract class LabelName_ implements LabelName {

  /**
   * Builds the descriptor for an entry label in the entry's own project, looking up the custom
   * type from entry metadata.
   */
  public static final RsProjectTypeValue entryId2RsProjectTypeValue(final TractionId_ entryId) {
    return RsProjectTypeValue.createInstance(entryId.getProject(),
        LabelType.ENTRY, getEntryLabelName(entryId), false);
  }

  public static final RsProjectTypeValue entryId2RsProjectTypeValue(final TractionId_ entryId,
      final EntryInfo<?, ?, ?, ?, ?, ?, ?> entryInfo) {
    return RsProjectTypeValue.createInstance(entryId.getProject(),
        LabelType.ENTRY, getEntryLabelName(entryId, entryInfo.getCustomEntryType()), false);
  }

  /**
   * Reads the entry with inactive entries included and text rendering on a copy of the request, so
   * the caller's request is not changed. Returns null on any read failure, including runtime
   * errors, so callers must accept a null entry.
   */
  public static final Entry getEntryForLabelNameDescriptionProperties(
      final CJournalRequest jrequest, final TractionId entryId) {
    try {
      final JournalRequest jreq = jrequest.copy();
      jreq.setSearchActive(false);
      jreq.setRenderer("text");
      return jrequest.getContext().getJournal().getEntry(entryId, jreq);
    } catch (final AuthenticationException e) {
      Debug.logWarning(Debug.sdk, e, "Can't read entry for entry " + entryId + " for label name properties?");
    } catch (final JournalException | RuntimeException e) {
      // do not let a RuntimeException escape upwards
      Debug.logError(e, "Can't read entry for entry " + entryId + " for label name properties?");
    }
    return null;
  }

  /**
   * Get the entry name as it is used in the name column.
   *
   * @param entryId Unique entry id.
   * @return The entry name.
   * @throws IllegalArgumentException if the ID does not exist
   */
  public static final String getEntryLabelName(final TractionId_ entryId) {
    // Only update previews carry an existing entry whose metadata can be read; any other preview
    // has no metadata to resolve here.
    if (entryId.isPreview() && !entryId.getPreviewInfo().isUpdate()) {
      // a non-update preview needs the entry metadata to determine the name
      throw new IllegalArgumentException("Can't create entry label name for non-update preview entry " + entryId
          + " without entry metadata.");
    }
    String customEntryType;
    try {
      // Metadata is looked up by the original entry's fqid, so a preview of an update is named
      // like the entry it updates.
      final EntryInfo<?, ?, ?, ?, ?, ?, ?> msg = Engine.meta.getEntryInfo(entryId.getOriginal().getFqid(), true);
      customEntryType = msg.getCustomEntryType();
    } catch (final EntryOutOfRangeException eore) {
      throw new IllegalArgumentException("The entry ID " + entryId + " is not valid.");
    }
    return getEntryLabelName(entryId, customEntryType);
  }

  /**
   * With a custom type the name is "type:number", e.g. "bug:42"; without one it is just "42".
   */
  public static final String getEntryLabelName(final TractionId entryId, final String customEntryType) {
    if (customEntryType == null) {
      return getBasicEntryLabelName(entryId);
    }
    return customEntryType + ":" + getBasicEntryLabelName(entryId);
  }

  public static final String getBasicEntryLabelName(final TractionId entryId) {
    return String.valueOf(entryId.getEntry());
  }

  /**
   * Matches "entry:" followed by a subtype and a colon and a number with no leading zero, e.g.
   * "entry:bug:42" gives "bug". The greedy group keeps colons inside the subtype.
   */
  private static final Pattern SUB_TYPE = Pattern.compile(Pattern.quote(LabelType.ENTRY.getName() + ":") + "(.+)"
      + Pattern.quote(String.valueOf(':')) + "[1-9][0-9]*");
  /**
   * Subtype part is optional and the number must end the name, so "entry:42" and "entry:bug:42"
   * both give 42 in group 3.
   */
  private static final Pattern ENTRY_ID = Pattern.compile(Pattern.quote(LabelType.ENTRY.getName() + ":") + "((.+)"
      + Pattern.quote(String.valueOf(':')) + ")?([1-9][0-9]*)$");

  public static final String getSubTypeFromLocalName(final LabelName_ ln) {
    final Matcher m = SUB_TYPE.matcher(ln.getLocalName());
    if (m.find()) {
      return m.group(1);
    }
    return null;
  }

  /**
   * Returns -1 when the name does not match or the number cannot be converted.
   */
  public static final int getEntryIdFromLocalName(final String localName) {
    final Matcher m = ENTRY_ID.matcher(localName);
    if (m.find()) {
      return NativeTypeConversion.stringToInt(m.group(3), -1);
    }
    return -1;

  }

  /**
   * Gets the title of the entry behind a label name, falling back to
   * the label's local name if the entry can't be read.
   */
  public static final String getUnqualifiedEntryLabelName(final LabelName_ ln, final TractionId entryId,
      final JournalRequest_ jreq) {
    // Access or journal errors fall back to the local name, so callers always get a string.
    try {
      return jreq.ctx.getJournal().getEntry(entryId, jreq).getTitleText();
    } catch (final AuthenticationException e) {
      // the entry can't be viewed: return the default name
      Debug.logInfo(Debug.sdk, e, "Failed to retrieve unqualified entry label name for " + entryId);
    } catch (final JournalException e) {
      // the entry name could not be found
      Debug.logError(e, "Failed to retrieve unqualified entry label name for " + entryId);
    }
    // otherwise, return the default name
    return ln.getLocalName();
  }

  protected long catid_ = -1;

  public LabelName_() {
    this(-1);
  }

  public LabelName_(final long catid) {
    catid_ = catid;
  }

  public long catid() {
    return catid_;
  }

  @Override
  public long getId() {
    return catid_;
  }

  /**
   * work as a hashmap key
   */
  @Override
  public final int hashCode() {
    return Objects.hash(catid_, getRsProjectTypeValueForNewLabelName());
  }

  @Override
  public final boolean equals(final Object other) {
    if (other instanceof LabelName_) {
      final LabelName_ otherLn = (LabelName_) other;
      if (catid_ == otherLn.catid_
          // this should make sure they are at the same project and of the same type
          && Objects.equals(getRsProjectTypeValueForNewLabelName(), otherLn.getRsProjectTypeValueForNewLabelName())) {
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Project number used to resolve getProject through the shared atom lookup.
   */
  public abstract int pid();

  @Override
  public Project getProject() {
    return Engine.atoms.getProject(pid());
  }

  @Override
  public boolean isSameShortName(String shortName) {
    return LabelNameUtil.hasSameShortName(this, shortName);
  }

  @Override
  public final String getRapidSelectorFormat() {
    return getRapidSelectorFormat(null);
  }

  @Override
  public final String getRapidSelectorFormat(Project context) {
    return LabelNameUtil.getRapidSelectorFormattedLabelName(getQualifyingProjectName(context), getLocalName(), isNew());
  }

  @Override
  public final String getCompactRapidSelectorFormat() {
    return getCompactRapidSelectorFormat(null);
  }

  @Override
  public final String getCompactRapidSelectorFormat(Project context) {
    return LabelNameUtil.getCompactRapidSelectorFormattedLabelName(getQualifyingProjectName(context), getLocalName(),
        isNew());
  }

  @Override
  public String toString() {
    return getName();
  }

  /**
   * Ordering is by full name ignoring case, which is not the same rule as equals.
   */
  @Override
  public int compareTo(final LabelName other) {
    return String.CASE_INSENSITIVE_ORDER.compare(getName(), other.getName());
  }

  @Override
  public boolean isNew() {
    return false;
  }

  /** only defined for ENTRY types */
  @Override
  public TractionId getTractionId() {
    return null;
  }

  public String getSubType() {
    return null;
  }

  @Override
  public String getSystemType() {
    return getSubType();
  }

  /**
   * Whether the label name is a semantic reference.
   *
   * @return <code>true</code> if the label refers to a semantic reference,
   *         <code>false</code> otherwise.
   */
  public final boolean isSemantic() {
    // Only the RESPONSE type counts as semantic.
    if (LabelType.RESPONSE.equals(getType())) {
      return true;
    }
    return false;
  }

  @Override
  public String getDisplayName(final CJournalRequest jrequest) {
    final Project scoping = jrequest.getOnlyProject();
    final TractionId entryId = getTractionId();
    if (entryId == null) {
      // LabelName_ not based on entry
      return getName(scoping);
    }

    // A copy of the request is passed so the entry read does not change the caller's request.
    final String name = getUnqualifiedEntryLabelName(this, entryId, (JournalRequest_) jrequest.copy());
    return LabelNameUtil.getViewFormattedLabelName(getQualifyingProjectName(scoping), name, isNew());
  }

  @Override
  public String getLocalDisplayName(final CJournalRequest jrequest) {
    final TractionId entryId = getTractionId();
    if (entryId == null) {
      // LabelName_ not based on entry
      return getLocalName();
    }

    return getUnqualifiedEntryLabelName(this, entryId, (JournalRequest_) jrequest.copy());
  }

  @Override
  public String getDescription(final CJournalRequest jrequest) {
    return getLabelNameProperties(jrequest).getDescription();
  }

  @Override
  public Icon getIcon(final CJournalRequest jrequest) {
    if (!isValid()) {
      return null;
    }
    final IconFile iconFile = getLabelNameProperties(jrequest).getIconFile();
    if (iconFile == null) {
      return null;
    }

    return iconFile.getImage(jrequest);
  }

  /**
   * Returns the project that qualifies this label (if any).
   *
   * @return The project that qualifies this label or null if
   *         the label is not qualified.
   */
  protected final Project getQualifyingProject(final Project context) {
    // A label is qualified only when its project is valid and differs from the viewing context; a
    // null context always qualifies a valid project.
    final Project containingProject = getProject();
    if (containingProject.isValid() && !containingProject.equals(context)) {
      return containingProject;
    }
    return null;
  }

  /**
   * Returns the name of the project that qualifies this label (if any).
   *
   * @return The name of the project whose prefix qualifies this label or null if
   *         the label is not qualified.
   */
  protected final String getQualifyingProjectName(final Project context) {
    final Project qualifier = getQualifyingProject(context);
    if (qualifier == null) {
      return null;
    }
    return qualifier.getName();
  }

  protected final LabelNameProperties getLabelNameProperties(final CJournalRequest jrequest) {
    // Invalid or new labels have nothing stored, so they get an empty properties instance and are
    // never cached.
    if (!isValid() || isNew()) {
      return LabelNameProperties.getNoPropertiesInstance(getId());
    }

    // cached per label name id in the context's shared data
    return jrequest.getContext().getSharedData().getOrCreateAndPutSoft("LabelNameProperties:" + getId(),
        LabelNameProperties.class, getLabelNamePropertiesImpl(jrequest));
  }

  /**
   * Get all the reference type information of the label name.
   *
   * @return A {@link ReferenceType_} instance.
   */
  public abstract ReferenceType_ getReferenceType();

  /** return the definition in the type of rs project type value */
  public abstract RsProjectTypeValue getRsProjectTypeValueForNewLabelName();

  private final Supplier<LabelNameProperties> getLabelNamePropertiesImpl(final CJournalRequest jrequest) {
    return () -> {
      // entry label names take their properties from the entry itself
      if (LabelType.ENTRY == getType()) {
        // The entry read may return null; the entry-based properties instance receives it as is.
        final Entry entry = getEntryForLabelNameDescriptionProperties(jrequest, getTractionId());
        return LabelNameProperties.getInstanceForEntry(getId(), entry);
      }

      final Project_ pdi = (Project_) getProject();
      return pdi.getProjectDataInterpreter().getLabelNameProperties(this);
    };
  }

}
