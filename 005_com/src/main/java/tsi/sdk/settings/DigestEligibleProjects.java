/*
 * Builds a multi-select setting listing the projects the current user may administer (optionally
 * only active ones), marks those already in the digest as selected, and records changes to that
 * digest membership. On submission, process reads the selected and unselected value lists, turns
 * name-based values into ids through toIdList, and registers a Runnable with the container. When
 * the container applies its changes, the Runnable calls processChanges, which parses both id lists
 * and passes them to the project manager along with the submitting user's id. init must run first,
 * because it fills candidateProjects and sets byId, which the later calls depend on.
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

import org.apache.commons.lang3.StringUtils;

public final class DigestEligibleProjects extends Select
{
    /**
     * Parses both comma-separated lists into integer sets that keep input order; because they are
     * sets, "3,5,3" yields {3,5}.
     */
    private static final void processChanges(final int adminUserId,
            final String eligibleStr,
            final String ineligibleStr)
            throws IOException
    {
        final Set<Integer> setEligible = new LinkedHashSet<>();
        NativeTypeConversion.stringToList(eligibleStr, setEligible, false,
                NativeTypeConversion.STRING2INTEGER, ",");
        final Set<Integer> setIneligible = new LinkedHashSet<>();
        NativeTypeConversion.stringToList(ineligibleStr, setIneligible, false,
                NativeTypeConversion.STRING2INTEGER, ",");
            
        Engine.admin.getProjectManager().setDigestEligibility(setEligible, setIneligible, adminUserId);
    }

    @Override
    public final SettingEditor getEditor(SettingContainer container)
    {
        // The context and container name are kept so the deferred action can reach the user and
        // register with this container; init fills the options before the editor is returned.
        final Editor ret = new Editor(container.getContext(), container.getName());
        ret.init(this);
        return ret;
    }
    
    public static final class Editor extends MultiSelectEditor
    {
        private final Context context;
        private final String containerName;
        /**
         * Filled only by init; getSelectedValues and toIdList consider only these projects, so a
         * project that was not offered is never shown as selected or mapped to an id.
         */
        private final List<Project_> candidateProjects = new ArrayList<>();
        
        private boolean active;
        private boolean desc;
        private boolean byId;
        
        private Editor(Context context, String containerName)
        {
            this.context = context;
            this.containerName = containerName;
        }
        
        private final String getValue(Project_ proj)
        {
            // Project 7 named Alpha gives "7" when byId is set, otherwise "::Alpha".
            return (byId ? String.valueOf(proj.getId()) : ("::" + proj.getName()));
        }
        
        @Override
        public final void init(Setting setting)
        {
            super.init(setting);
            Configuration config = setting.getConfiguration();
            // The defaults are: only active projects, no descriptions, and values by id.
            active = SimpleProperties.loadBoolean(config, "active", true);
            desc = SimpleProperties.loadBoolean(config, "usedescriptions", false);
            byId = SimpleProperties.loadBoolean(config, "id", true);
            
            String val;
            TractionSecurityManager security = context.getSecurityManager();
            for(Project_ proj : Engine.atoms.getProjects())
            {
                // The active filter is skipped when active is false, while the admin check always
                // applies.
                if((!active || proj.isActive()) && security.checkAdminQ(proj))
                {
                    final String label = proj.getName();
                    val = getValue(proj);
                    if(desc) { addOptionWithDescription(val, label, proj.getDescription(context)); }
                    else { addOption(val, label); }
                    candidateProjects.add(proj);
                }
            }
        }
        
        @Override
        protected final List<String> getSelectedValues(GetProperty store)
        {
            final List<String> ret = new ArrayList<>();
            for(Project_ proj : candidateProjects)
            {
                // Selection comes from each project's current digest flag, not from the store
                // passed in.
                if(proj.getProjectDataInterpreter().isInDigest())
                {
                    ret.add(getValue(proj));
                }
            }
            return ret;
        }

        @Override
        public final boolean process(GetProperty form, GetPutProperty store)
        {
            // The field with a null name holds the selected values and "unused" holds the
            // unselected ones; if both are absent nothing is scheduled, and true is returned
            // either way.
            String eligibleStr = SimpleProperties.loadString(form, null, null);
            String ineligibleStr = SimpleProperties.loadString(form, "unused", null);
            if(eligibleStr != null || ineligibleStr != null)
            {
                // A missing list becomes empty, so the other list is still applied.
                eligibleStr = StringUtils.defaultString(eligibleStr);
                ineligibleStr = StringUtils.defaultString(ineligibleStr);
                // Defer until the container applies its changes
                addContainerProcessorApplyChangesAction(context,
                        containerName, getProcessAction(toIdList(eligibleStr), toIdList(ineligibleStr)));
            }
            return true;
        }

        private final String toIdList(String values)
        {
            // "::name" values are turned into ids, which is what processChanges parses.
            if(byId) { return values; }
            final List<String> ids = new ArrayList<>();
            // Each value is trimmed and compared with each candidate's "::name" value, and the
            // first match wins; unmatched values are dropped, so "::Alpha, ::Zed" with only Alpha
            // (id 7) offered gives "7".
            for(String val : StringUtils.split(values, ','))
            {
                for(Project_ proj : candidateProjects)
                {
                    if(getValue(proj).equals(val.trim())) { ids.add(String.valueOf(proj.getId())); break; }
                }
            }
            return String.join(",", ids);
        }
        
        private final Runnable getProcessAction(final String eligibleStr,
                                                final String ineligibleStr)
        {
            return new Runnable()
            {
                @Override
                public final void run()
                {
                    try
                    {
                        processChanges(context.getUser().getId(), eligibleStr, ineligibleStr);
                    }
                    catch(IOException | RuntimeException e)
                    {
                        // This runs after process has already returned true, so a failure surfaces
                        // only through mainErrorMessage and the log.
                        mainErrorMessage = e.getMessage();
                        Debug.logError(e, "Failed while updating server digest eligible spaces");
                    }
                }
            };
        }
    }
}
