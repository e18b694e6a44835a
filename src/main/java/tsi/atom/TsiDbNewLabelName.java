/*
 * Represents a label name that exists only as a pending project/type/value triple, not yet stored,
 * so identity queries answer with placeholders (id -1, catid -1, isNew true, isValid true) and
 * every name is rebuilt on demand from the wrapped RsProjectTypeValue. The project is resolved by
 * name through TsiDbProject.forProjectName on each call to pid() or getProject(), so it follows
 * the triple's current projectName. All display strings come from
 * LabelNameUtil.getViewFormattedLabelName, differing only in whether project and type are passed
 * in and whether a trailing slash is kept.
 */
package tsi.atom;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.util.LabelNameUtil;

import tsi.rs.RsProjectTypeValue;

public class TsiDbNewLabelName extends TsiDbLabelName {

    private final RsProjectTypeValue ptv_;

    /**
     * Writes the current project's name into the caller's RsProjectTypeValue when it has none, so
     * the passed object itself is changed; with curproj null a missing project name stays null.
     */
    public TsiDbNewLabelName(TsiDbProject curproj, RsProjectTypeValue ptv) {
        super(-1);
        if (ptv.projectName == null && curproj != null) {
            // pick up current project as the default name.
            ptv.projectName = curproj.getName();

        }
        ptv_ = ptv;
    }

    @Override
    public boolean isValid() {
        return true;
    }
    
    @Override
    public long catid() {
        return -1;
    }
    
    @Override
    public int pid() {
        return project().getId();
    }

    @Override
    public Project getProject() {
        return project();
    }

    /**
     * No project is cached here, so a changed ptv_.projectName is picked up on the next call.
     */
    private TsiDbProject project() {
        return TsiDbProject.forProjectName(ptv_.projectName);
    }

    @Override
    public LabelType getType() {
        return ptv_.getEffectiveType();
    }

    @Override
    public String getShortName() {
        return LabelNameUtil.getViewFormattedLabelName(
                null,
                null,
                ptv_.value,
                true // nuke final slash
        );
    }

    @Override
    public String getShortName(Project context) {
        if (context == null) {
            return getShortName();
        } else {
            String project = context.getName();
            // A context in the label's own project gives the unprefixed short form, the same as
            // getShortName(); any other project gets the label's project name passed in as prefix.
            if (project.equals(ptv_.projectName)) {
                return LabelNameUtil.getViewFormattedLabelName(
                        null,
                        null,
                        ptv_.value,
                        true // nuke final slash
                );
            } else {
                return LabelNameUtil.getViewFormattedLabelName(
                        ptv_.projectName,
                        null,
                        ptv_.value,
                        true // nuke final slash
                );
            }
        }
    }

    @Override
    public String getName() {
        return LabelNameUtil.getViewFormattedLabelName(
                ptv_.projectName,
                ptv_.getEffectiveType(),
                ptv_.value,
                true // nuke final slash
        );
    }

    @Override
    public String getLocalName() {
        return LabelNameUtil.getViewFormattedLabelName(
                null,
                ptv_.getEffectiveType(),
                ptv_.value,
                false // keep final slash
        );
    }

    @Override
    public String getName(Project context) {
        if (context == null) {
            return getName();
        } else {
            String project = context.getName();
            // Within the label's own project the type-qualified local name, which keeps its final
            // slash, is returned; otherwise the fully qualified name.
            if (project.equals(ptv_.projectName)) {
                return getLocalName();
            } else {
                return getName();
            }
        }
    }

    @Override
    public boolean isActive() {
        return ptv_.willBeActive();
    }

    @Override
    public Icon getIcon(CJournalRequest jrequest) {
        return null;
    }

    @Override
    public String getDescription(CJournalRequest jrequest) {
        return null;
    }

    @Override
    public boolean isNew() {
        return true;
    }

    @Override
    public final RsProjectTypeValue getRsProjectTypeValueForNewLabelName() {
        return ptv_;
    }

}
