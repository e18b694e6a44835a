/*
 * Multi-select setting that lets an administrator choose which projects are eligible for server
 * digests. When the editor is built, it lists every project the user can administer, optionally
 * only active ones, and keeps them as candidates. The selection shown comes from each candidate's
 * live digest flag, not from the store. On submit, the eligible and ineligible lists are turned
 * into project ids and queued as an apply-changes action. That action passes both id sets and the
 * acting user's id to the project manager and reports failure through mainErrorMessage.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.settings.Select;

import core.traction.Engine;
import core.traction.journal.atom.Project_;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class DigestEligibleProjects extends Select {

    public DigestEligibleProjects(Configuration con) {
        super(con);
    }

    @Override
    public final SettingEditor getEditor(SettingContainer con) {
        return new Editor(con, this);
    }

    public static final class Editor extends Select.MultiSelectEditor {

        /**
         * Projects offered as options, in engine order; reused to compute the current selection
         * and to map name-based values back to ids.
         */
        private final List<Project_> candidateProjects;
        private final boolean        active;
        private final boolean        desc;
        private final boolean        byId;

        // constructor

        private Editor(SettingContainer con, Setting setting) {
            super(con, setting);
            candidateProjects = new ArrayList<>();
            Configuration config = setting.getConfiguration();
                            // Configuration flags: "active" (default true) hides inactive
                            // projects, "usedescriptions" (default false) adds descriptions to
                            // options, and "id" (default true) makes option values numeric ids
                            // instead of "::" plus the name.
                            active = SimpleProperties.loadBoolean(config, "active", true);
              desc      = SimpleProperties.loadBoolean(config, "usedescriptions", false);
              byId      = SimpleProperties.loadBoolean(config, "id", true);
            Context        context  = con.getContext();
            TractionSecurityManager security = context.getSecurityManager();
            for (Project_ proj : Engine.atoms.getProjects()) {
                // Because && binds tighter than ||, a project is skipped if it is inactive while
                // the active filter is on, or if the user lacks admin rights on it.
                if (  active && !proj.isActive()
                   || !security.checkAdminQ(proj)) {
                    continue;
                }
                String label = proj.getName();
                String val   = getValue(proj);
                if (desc) {
                    addOptionWithDescription(val, label, proj.getDescription(context));
                } else {
                    addOption(val, label);
                }
                candidateProjects.add(proj);
            }
        }

        // implementation

        @Override
        protected final List<String> getSelectedValues(GetProperty store) {
            // The store argument is ignored: a project counts as selected only while its
            // interpreter reports it as in the digest.
            return candidateProjects.stream()
                   .filter (proj -> proj.getProjectDataInterpreter().isInDigest())
                   .map    (this::getValue)
                   .collect(Collectors.toList());
        }

        private final String getValue(Project_ proj) {
            if (byId) {
                return String.valueOf(proj.getId());
            } else {
                return "::" + proj.getName();
            }
        }

        @Override
        public final boolean process(GetProperty form, GetPutProperty store) {
            // The setting's own key carries the eligible list and "unused" carries the ineligible
            // one; only when both are absent is the submit treated as empty.
            String eligibleStr = SimpleProperties.loadString(form, null);
            String ineligibleStr = SimpleProperties.loadString(form, "unused");
            if (   eligibleStr   == null
                && ineligibleStr == null) { // nothing submitted
                return true;
            }
            // If only one list was submitted, the other becomes an empty string so both can be
            // parsed alike.
            eligibleStr   = StringUtils.defaultString(eligibleStr);
            ineligibleStr = StringUtils.defaultString(ineligibleStr);

            addContainerProcessorApplyChangesAction(getContext(), container.getName(), getProcessAction(toIdList(eligibleStr), toIdList(ineligibleStr)));

            return true;
        }

        /**
         * Turns comma-separated option values into comma-separated ids. With byId set, the values
         * already are ids and pass through. Otherwise each trimmed value is matched against the
         * candidates and unmatched values are dropped. Example: "::Alpha, ::Beta" with Alpha id 4
         * and Beta id 9 gives "4,9".
         */
        private final String toIdList(String values) {
            if (byId) {
                return values;
            }
            List<String> ids = new ArrayList<>();
            for (String val : StringUtils.split(values, ',')) {
                for (Project_ proj : candidateProjects) {
                    if (getValue(proj).equals(val.trim())) {
                        ids.add(String.valueOf(proj.getId()));
                        break;
                    }
                }
            }
            return String.join(",", ids);
        }

        private final Runnable getProcessAction(String eligibleStr, String ineligibleStr) {
            return new Runnable() {

                @Override
                public final void run() {
                    try {
                        processChanges(getContext().getUser().getId(), eligibleStr, ineligibleStr);
                    } catch (IOException | RuntimeException ex) {
                        mainErrorMessage = ex.getMessage();
                        Debug.logError(ex, "Failed while updating server digest eligible spaces");
                    }
                }
            };
        }
    }

    // helpers

             static private final void processChanges(int adminUserId, String eligibleStr, String ineligibleStr) throws IOException {
                 // LinkedHashSet keeps submission order and drops repeated ids.
                 Set<Integer> setEligible = new LinkedHashSet<Integer>();
                 // Both lists are parsed as comma-separated integers; "::name" values are
                 // turned into ids by the editor before they get here.
                 NativeTypeConversion.stringToList(eligibleStr, setEligible, false, NativeTypeConversion.STRING2INTEGER, ",");

                 Set<Integer> setIneligible = new LinkedHashSet<Integer>();
                 NativeTypeConversion.stringToList(ineligibleStr, setIneligible, false, NativeTypeConversion.STRING2INTEGER, ",");

                 Engine.admin.getProjectManager().setDigestEligibility(setEligible, setIneligible, adminUserId);
             }

}
