package tsi.sdk.settings;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.BuiltInLogType;
import com.bralatix.sdk.util.log.LogOptions;

/**
 * Specific type of {@link AbstractLogOptionsSetting} for those Settings which have a respective {@link BuiltInLogType}
 * instance declared, so the editor creates its options directly from that log type.
 */
public abstract class BuiltInLogOptionsSetting extends AbstractLogOptionsSetting {
    /**
     * Options come straight from the built-in log type, so subclasses only need to supply that
     * type. The hooks below default to no-ops.
     */
    protected static abstract class Editor<T extends BuiltInLogType<L>, L extends LogOptions> extends AbstractLogOptionsSetting.Editor<T, L> {
        /**
         * to be overridden to return the respective {@link BuiltInLogType} singleton instance.
         */
        @Override
        protected abstract T getLogType();

        /**
         * Passes <code>form</code> directly to
         * {@link BuiltInLogType#createOptions}.
         */
        @Override
        protected final L getLogOptions(GetProperty form) {
            return getLogType().createOptions(form);
        }

        /**
         * By default does nothing.
         */
        @Override
        protected void onSuccessfulProcess(GetProperty form, GetPutProperty store, L options) {}

        /**
         * By default does nothing.
         */
        @Override
        protected void modifyScope(Scope scope, GetProperty store, L logOptions) {}
    } // end -- Editor Class
} // end -- BuiltInLogOptionsSetting Class
