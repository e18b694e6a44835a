/*
 * Base for log option settings whose log type is built in. Its editor builds the options object
 * directly from the submitted form through the log type's createOptions, and by default does
 * nothing after a successful process or when filling the scope.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.util.log.BuiltInLogType;
import com.bralatix.sdk.util.log.LogOptions;

public abstract class BuiltInLogOptionsSetting extends AbstractLogOptionsSetting
{
    protected static abstract class Editor<T extends BuiltInLogType<L>, L extends LogOptions> extends AbstractLogOptionsSetting.Editor<T, L>
    {
        public Editor(SettingContainer container, Setting setting)
        {
            super(container, setting);
        }
        
        /**
         * Subclasses name the built-in log type; getLogOptions relies on it.
         */
        @Override
        protected abstract T getLogType();
        
        @Override
        protected final L getLogOptions(GetProperty form)
        {
            return getLogType().createOptions(form);
        }
        
        /**
         * Adds no storage or side effects after processing; subclasses may override this.
         */
        @Override
        protected void onSuccessfulProcess(GetProperty form, GetPutProperty store, L options)
        {
            return;
        }
        
        @Override
        protected void modifyScope(Scope scope, GetProperty store, L options)
        {
            return;
        }
    }
    
    public BuiltInLogOptionsSetting(Configuration config)
    {
        super(config);
    }
}
