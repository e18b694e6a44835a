/*
 * Offers a single-select list of the container user's personal collections, shown by title. The
 * Editor constructor builds the options once. Form processing is delegated to a fresh
 * CollectionPropertyUtil.SettingProcessor subclass bound to the container user. The selected
 * option comes from the stored value, read as a collection portlet config when "portlet" is set
 * and as a store value otherwise.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.iter.CIdCollectionIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.settings.Select;

import tsi.sdk.props.CollectionPropertyUtil;

/**
 * Select one of the container user's personal collections.
 *
 */
public class PersonalCollectionSelect
    extends Select
{
    public static class Editor
        extends Select.SingleSelectEditor
    {
        /**
         * Binds the base processor's hooks to the enclosing editor. The manage check always
         * passes, the user is always the container user, and the collection is resolved from the
         * submitted form value.
         */
        private final class LocalSettingProcessor
            extends CollectionPropertyUtil.SettingProcessor
        {
            private LocalSettingProcessor()
            {
                // The processor is built only from getSettingProcessor, after the Editor
                // constructor has run, so forPortlet is already set here.
                super(Editor.this.getSetting().getName(), Editor.this.forPortlet);
            }
    

            @Override
            protected boolean checkCanManageSettingQ()
            {
                // Always allowed.
                return true;
            }


            @Override
            protected User getUser(GetProperty form) {
                return Editor.this.containerUser;
            }


            @Override
            protected CIdCollection getCollection(GetProperty form, User user) {
                // The collection is resolved from the submitted form value and the container user.
                //
                return CollectionPropertyUtil.getCollectionFromForm(Editor.this.getContext(), Editor.this.containerUser,
                    SimpleProperties.loadString(form, null, null));
            }


            @Override
            protected void storeProcessedValue(GetProperty form, GetPutProperty store,
                String value)
            {
                // The processed value is saved under the setting's own key, replacing what was
                // stored before.
                SimpleProperties.saveString(store, null, value);
            }

        }
        
        /**
         * This can be null when the container has no user. The constructor then returns early and
         * adds no options at all.
         */
        protected final User containerUser;
        
        /**
         * These are read from the "portlet" configuration key (default false) and the "useblank"
         * key (default true).
         */
        protected final boolean forPortlet, includeBlankOption;
        
        
        public Editor(SettingContainer container, Setting setting)
        {
            super(container, setting);
            forPortlet = SimpleProperties.loadBoolean(setting.getConfiguration(),
                "portlet", false);
            includeBlankOption = SimpleProperties.loadBoolean(setting.getConfiguration(),
                "useblank", true);
            containerUser  = container.getUser();
            if (containerUser == null) {
                return;
            }
            
            CIdCollectionIterator collections = containerUser.getIdCollections(getContext()).getIdCollections();
            // A blank option is added when configured, and also when the user has no collections.
            // For example, useblank=false with zero collections still yields the single option "".
            if (includeBlankOption || collections.isEmpty()) {
                addOption("");
            }
            
            // Each option is a collection title, added in the order the iterator gives them.
            while (collections.hasNext()) {
                CIdCollection collection = collections.next();
                addOption(collection.getTitle());
            }
        }

        
        @Override
        public boolean process(GetProperty form, GetPutProperty store)
        {
            // Each call gets a new processor from getSettingProcessor, so no processor state
            // carries over between submissions.
            return getSettingProcessor().process(form, store);
        }
        
        
        @Override
        protected String getSelectedValue(GetProperty store)
        {
            // The title is returned because options are titles. Null, when no collection resolves,
            // leaves nothing selected.
            CIdCollection selectedCol = getCollectionForScope(store);
            if (selectedCol != null) {
                return selectedCol.getTitle();
            }
            else
                return null;
        }

        
        protected CIdCollection getCollectionForScope(GetProperty store)
        {
            String curValue = getCurrentValue(store);
            
            // The "portlet" flag decides how the stored string is turned back into a collection.
            if (forPortlet) {
                return CollectionPropertyUtil.getCollectionFromCollectionPortletConfig(curValue);
            } else {
                return CollectionPropertyUtil.getCollectionFromStoreValue(getContext(), curValue);
            }
        }
        
        private final CollectionPropertyUtil.SettingProcessor getSettingProcessor()
        {
            return new LocalSettingProcessor();
        }
    }


    /**
     * Builds the same Editor that getEditor returns, but skips the multi-select configuration
     * check.
     */
    public static final SettingEditor getEditorForSingleUser(SettingContainer container, Setting setting)
    {
        return new Editor(container, setting);
    }

    
    public PersonalCollectionSelect(Configuration configuration) {
        super(configuration);
    }

    
    @Override
    public SettingEditor getEditor(SettingContainer container)
    {
        // A multi-select configuration is only logged as an error; a single-select editor is still
        // returned below.
        if (TYPE_MULTI.equals(SimpleProperties.loadString(getConfiguration(), "selecttype", DEFAULT_TYPE))) {
            Debug.logError(
                new ConfigurationException("Multi select editor is not supported by " + this + "."),
                "This setting's configuration should probably use type=single");
        }

        return new Editor(container, this);
    }

    
    /**
     * This is the same key the Editor constructor reads, as a literal, for includeBlankOption.
     */
    public static final String PROP_USE_BLANK = "useblank";
}
