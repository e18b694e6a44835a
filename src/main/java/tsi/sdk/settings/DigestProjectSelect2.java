/*
 * Project multi-select limited to projects that pass the base inclusion test and are flagged as in
 * digest. Its editor supports an older "store unused" property whose name comes from
 * configuration. When no current local "store_unused" value exists, it reads the older property as
 * a local. It clears that older property once the user submits any change, so later reads use the
 * current property.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.settings.Select;

import core.traction.journal.atom.Project_;

public class DigestProjectSelect2 extends ProjectSelect2 {

    public DigestProjectSelect2(Configuration con) {
        super(con);
    }

    @Override
    protected boolean includeProject(Project proj, 
                                     TractionSecurityManager security, 
                                     Context context,
                                     User containerUser) {
        // Both conditions must hold; the cast assumes every project passed in is a Project_, or a
        // ClassCastException follows.
        if (   super.includeProject(proj, security, context, containerUser) 
            && ((Project_)proj).getProjectDataInterpreter().isInDigest()) {
            return true;
        }
        return false;
    }

    @Override
    protected Select.MultiSelectEditor2 getMultiProjectSelectEditor(SettingContainer container) {
        return new DigestProjectSelect2Editor(container, this);
    }

    public static final class DigestProjectSelect2Editor extends Select.MultiSelectEditor2 {

        /**
         * Configuration key whose value names the older property.
         */
        public static final String OLD_STORE_UNUSED_PROPERTY_PROPERTY_NAME = "store_unused_old_property_name";

        private String oldStoreUnusedPropertyName = null;
        
        public DigestProjectSelect2Editor(SettingContainer con,
                                          Setting setting) {
            super(con, setting);
            this.oldStoreUnusedPropertyName = 
                SimpleProperties.loadString
                (setting.getConfiguration(), 
                 OLD_STORE_UNUSED_PROPERTY_PROPERTY_NAME);
        }
        
        @Override
        public boolean process(GetProperty form, GetPutProperty store) {
            // Base processing runs first; the cleanup of the older property happens only if it
            // succeeds.
            if (!super.process(form, store)) {
                return false;
            }
            String unused     = SimpleProperties.loadString(form, "unused", null);
            String used       = SimpleProperties.loadString(form, null, null);
            String useDefault = SimpleProperties.loadString(form, "usedefault", null);
            // If none of the three form fields is present, nothing was submitted and the older
            // property is left in place.
            if (  unused     == null
               && used       == null
               && useDefault == null) { // nothing submitted
                return true;
            }
            // data changed, remove old unused if it exists
            if (this.oldStoreUnusedPropertyName != null) {
                // Saving null under the older name removes it, so getStoreUnused falls through to
                // the current property from then on.
                SimpleProperties.saveString(store, this.oldStoreUnusedPropertyName, null);
            }
            return true;
        }

        @Override
        protected boolean getStoreUnused(GetProperty store) {
            boolean ret;
            GetProperty locals = store.getLocals();
            // The older property is consulted only when it is configured and no local
            // "store_unused" string exists. The lookup order is then: the local older boolean,
            // else the store's "store_unused", else defaultStoreUnused. Example: with neither
            // local value and no "store_unused" in the store, the result is defaultStoreUnused.
            if (   this.oldStoreUnusedPropertyName != null
                && SimpleProperties.loadString
                (locals, "store_unused", null) == null) {
                // no local store unused value and an old property name exists,
                // use it if avail
                ret = SimpleProperties.loadBoolean
                    (locals, this.oldStoreUnusedPropertyName, 
                     SimpleProperties.loadBoolean
                     (store, "store_unused", 
                      this.defaultStoreUnused));
            }
            else {
                ret = super.getStoreUnused(store);
            }
            return ret;
        }
    }

}
