package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.settings.ContainerProcessor;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Simple Tag to get the fully-qualified key for a configured setting.
 * This tag should be used where a property must be set within a
 * setting's namespace. The format of the output is:
 * <code><em>containername</em><em>separator</em><em>qualifiedname</em></code>
 * Where:<br>
 * <ul>
 * <li><em>separator</em> is {@code _} by default, or an arbitrary separator
 * as specified in the optional {@code separator} attribute</li>
 * <li><em>qualifiedname</em> is the value specified in the
 * {@value #ATTR_NAME} attribute, fully qualified by the setting store</li>
 * </ul>
 *
 * <h3>{@value #ATTR_NAME} Attribute</h3>
 * <p>The {@value #ATTR_NAME} attribute specifies the property to get or set,
 * using a key relative to the setting. The fully-qualified key is
 * calculated when the tag is evaluated.</p>
 *
 * <h3>separator Attribute</h3>
 * <p>The {@code separator} attribute specifies an optional arbitrary
 * separator which should be used in place of {@code _}.</p>
 *
 * <h3>Scope Modifications</h3>
 * The following variables are expected to be present:
 * <ol>
 * <li>{@link ContainerProcessor} variable under
 * {@value SettingContainerTag#VAR_CONTAINER_PROCESSOR},
 * from the containing {@link SettingContainerTag}</li>
 * <li>{@link GetProperty} bound to variable {@code setting.store}</li>
 * </ol>
 *
 * If either of these is not present, the tag prints nothing.
 *
 * @see SettingTag
 * @see ContainerSettings
 */
public final class SettingNamespace extends Tag {
    /**
     * The XML attribute name (<code>{@value}</code>) for the setting
     * property name to normalize.
     *
     * @see SettingNamespace
     */
    public static final String ATTR_NAME = "name";


    /**
     * Checks for a {@link ContainerProcessor} under
     * {@value SettingContainerTag#VAR_CONTAINER_PROCESSOR} in the current
     * scope.  Otherwise asks the setting manager for a processor with a
     * {@code null} name.
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        // A processor bound under this name takes precedence over the default one.
        ContainerProcessor processor = scope.getVariable(
                SettingContainerTag.VAR_CONTAINER_PROCESSOR, ContainerProcessor.class);
        if (processor == null && scope.getContext().getSettingManager() != null) {
            // Passing a null name asks the manager for its default processor.
            processor = scope.getContext().getSettingManager().getProcessor(null);
        }

        if (processor == null) {
            logMissingObjectWarning(scope, ContainerProcessor.class);
            return;
        }

        // "setting.store" is expected to be bound by the setting editor during modifyScope.
        final GetProperty store = scope.getVariable(
                "setting.store", GetProperty.class);

        // get the data for this setting as a GetProperty
        if (store != null) {
            // Example: with container "mail", separator "_" and qualified name "x.y", the output
            // is "mail_x.y".
            out.print(processor.getContainer().getName());
            out.print(getAttributeValue(
                    "separator",
                    scope, String.valueOf('_')));
            out.print(store.fullyQualify(getAttributeValue(ATTR_NAME, scope)));
        }
    }
}
