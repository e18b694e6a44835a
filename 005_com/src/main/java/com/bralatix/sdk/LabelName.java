package com.bralatix.sdk;

import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.sdl.SDL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

@SDL(
        tag="labelname"
)
public interface LabelName extends Comparable<LabelName> {
    public static final String LABEL_NAME_TODO = "todo";
    public static final String LABEL_NAME_TO_DO = "to do";
    public static final String LABEL_NAME_DONE = "done";

    /**
     * The predicate is true only when the label name has a non-null system type that systemTypes
     * contains. A name with no system type never passes.
     */
    public static Predicate<LabelName> getLabelNameSystemTypeFilter(Collection<String> systemTypes) {
        return labelName -> {
            String systemType = labelName.getSystemType();
            if (systemType == null) {
                return false;
            } else {
                return systemTypes.contains(systemType);
            }
        };
    }

    public static Predicate<LabelName> createLocalNamePatternFilter(Pattern pattern) {
        return labelName -> {
            if (pattern.matcher(labelName.getLocalName()).matches()) {
                return true;
            } else {
                return false;
            }
        };
    }

    /**
     * Parses label names from a String. This is a very simple parser: names are
     * separated by spaces, double-quoted parts are kept together, and there is
     * no support for escaping.
     *
     * @param str the String to parse
     * @return a List of label names parsed from the provided String, or
     * {@code null} if <var>str</var> is {@code null}
     */
    public static List<String> splitLabelNames(String str) {
        if (str == null) {
            return null;
        }
        // Walks the string once and cuts at each space found outside double quotes. Quote
        // characters only toggle in_quotes and stay in the output, so `a "b c" d` yields a, "b c"
        // with its quotes, and d.
        ArrayList<String> list = new ArrayList<String>();
        int sz = str.length();

        int last_end = 0;
        boolean in_quotes = false;
        for (int i = 0; i < sz; ++i) {
            if (in_quotes == false) {
                if (str.charAt(i) == ' ') {
                    // A piece is added as it stands even when it is empty, so two spaces in a row
                    // or a leading space add "".
                    list.add(str.substring(last_end, i));
                    last_end = i + 1;
                } else if (str.charAt(i) == '"') {
                    in_quotes = true;
                }
            } else {
                if (str.charAt(i) == '"') {
                    in_quotes = false;
                }
            }
        }
        // Handles the text after the last cut. An unclosed quote keeps in_quotes true to the end,
        // so `a "b c` returns a and "b c. An empty input returns an empty list.
        if (last_end < sz) {
            String last = str.substring(last_end);
            if (StringUtils.isNotBlank(last)) {
                // if there are extra spaces
                // like a leading space before a quoted string
                // or a trailing space on a local name
                // then the above may result in last containing only spaces
                // in which case it is not added
                // because it's not an actual label name we want
                list.add(last);
            }
        }
        return list;
    }

    public Project getProject();

    public String getRapidSelectorFormat();

    @SDL(
            ignore = true
    )
    public default String getRapidSelectorFormatLocal() {
        // Uses this label name's own project as the current project.
        return this.getRapidSelectorFormat(this.getProject());
    }

    @SDL(
            ignore = true
    )
    public String getRapidSelectorFormat(Project currentProject);

    public String getCompactRapidSelectorFormat();

    @SDL(
            ignore = true
    )
    public String getCompactRapidSelectorFormat(Project currentProject);

    public String getName();

    public long getId();

    public UUID getUuid();

    public String getLocalName();

    /**
     * A null local name returns null before the type is read. TOPIC names come back unchanged.
     * Other types strip their "name:" or escaped ":name:" prefix through LabelType, so the
     * RESPONSE name "response:foo" or ":response:foo" becomes "foo"; a name without the prefix is
     * returned as is.
     */
    public default String getLocalNameWithoutType() {
        String localName = this.getLocalName();
        if (localName == null) {
            return null;
        }
        LabelType type = this.getType();
        if (LabelType.TOPIC == type) {
            return localName;
        } else {
            return type.getLabelNameWithNoTypePrefix(localName);
        }
    }

    @SDL(
            ignore = true
    )
    public String getName(Project currentProject);

    public String getDisplayName(CJournalRequest jrequest);

    public String getLocalDisplayName(CJournalRequest jrequest);

    public String getShortName();

    @SDL(
            ignore = true
    )
    public String getShortName(Project currentProject);

    public boolean isSameShortName(
            @SDL(argumentFormula = "attribute:shortName")
            String shortName
    );

    public boolean isActive();

    @SDL(
            tag = "icon"
    )
    public default boolean hasIcon(CJournalRequest jrequest) {
        return this.getIcon(jrequest) != null;
    }

    @SDL(
            tag = "icon.html.image",
            tagNamespace = "icon",
            excludePaths="entry.labelname,label.labelname"
    )
    public Icon getIcon(CJournalRequest jrequest);

    public String getDescription(CJournalRequest jrequest);

    @Override
    @SDL(
            ignore = true
    )
    public int hashCode();

    @SDL(
            ignore = true
    )
    public boolean isValid();

    @SDL(
            ignore = true
    )
    public boolean isNew();

    @SDL(
            ignore = true
    )
    public LabelType getType();

    @SDL(
            ignore = true
    )
    public String getSystemType();

    @SDL(
            ignore = true
    )
    public default boolean isSystem() {
        // only label names of the entry type ("-e" prefix) are system label names
        if (LabelType.ENTRY.equals(this.getType())) {
            return true;
        } else {
            return false;
        }
    }

    @SDL(
            ignore = true
    )
    public default boolean isNormal() {
        // isNormal is the exact complement of isSystem, so every label name falls into exactly one
        // of the halves that LabelSet's getNormal and getSystem filter on.
        return !this.isSystem();
    }

    @SDL(
            includePaths="labelname,label.labelname"
    )
    public TractionId getTractionId();

    /**
     * Returns true if this is a to-do type label.
     */
    @SDL(
            ignore = true
    )
    public default boolean isToDo() {
        // A null short name matches neither constant, because equalsIgnoreCase(null) is false, so
        // the result is false.
        String shortName = this.getShortName();
        if (LABEL_NAME_TODO.equalsIgnoreCase(shortName) || LABEL_NAME_TO_DO.equalsIgnoreCase(shortName)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true if this is a done type label.
     */
    @SDL(
            ignore = true
    )
    public default boolean isDone() {
        // Only "done", in any letter case, counts; a null short name gives false.
        String shortName = this.getShortName();
        if (LABEL_NAME_DONE.equalsIgnoreCase(shortName)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The status name is mapped case-insensitively through Label.Status.name2code. For example,
     * "Added" becomes code 1 and "removedstillgone" becomes 1001, while null or an unknown name
     * falls back to Current's code 0.
     */
    public default String getUrl(TractionUrlGenerator urlgen, @SDL(argumentFormula = "attribute:status") String status) {
        return urlgen.labelChanged(this, Label.Status.name2code(status));
    }

    @SDL(
            tag="labelname.url.current",
            includePaths="labelname|,label.labelname|"
    )
    public default String getCurrentUrl(TractionUrlGenerator urlgen) {
        // The current URL comes from urlgen.label, unlike the four status URLs below, which pass
        // fixed Label status codes to labelChanged.
        return urlgen.label(this);
    }

    @SDL(
            tag="labelname.url.added",
            includePaths="labelname|,label.labelname|"
    )
    public default String getAddedUrl(TractionUrlGenerator urlgen) {
        return urlgen.labelChanged(this, Label.STATUS_ADDED);
    }

    @SDL(
            tag="labelname.url.addedstillpresent",
            includePaths="labelname|,label.labelname|"
    )
    public default String getAddedStillPresentUrl(TractionUrlGenerator urlgen) {
        return urlgen.labelChanged(this, Label.STATUS_ADDED_STILL_PRESENT);
    }

    @SDL(
            tag="labelname.url.removed",
            includePaths="labelname|,label.labelname|"
    )
    public default String getRemovedUrl(TractionUrlGenerator urlgen) {
        return urlgen.labelChanged(this, Label.STATUS_REMOVED);
    }

    @SDL(
            tag="labelname.url.removedstillgone",
            includePaths="labelname|,label.labelname|"
    )
    public default String getRemovedStillGoneUrl(TractionUrlGenerator urlgen) {
        return urlgen.labelChanged(this, Label.STATUS_REMOVED_STILL_GONE);
    }

    @SDL(
            tag = "canuse"
    )
    public default boolean canUse(Context context) {
        // Whether this label name can be used is decided entirely by the security manager's
        // checkReclassifyQ for it.
        return context.getSecurityManager().checkReclassifyQ(this);
    }

    @SDL(
            ignore = true
    )
    public default EntryIterator getLabeledEntries(CJournalRequest jrequest) {
        // Reaches the journal through the request's context and passes it both this name and the
        // request.
        return jrequest.getContext().getJournal().getLabeledEntries(this, jrequest);
    }
}
