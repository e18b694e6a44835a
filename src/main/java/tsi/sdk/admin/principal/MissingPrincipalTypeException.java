/*
 * Configuration error naming a principal type that could not be found. The factory rejects a null
 * name and builds a localized message from it, and the name stays available through
 * getMissingTypeName.
 */
package tsi.sdk.admin.principal;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.i18n;

import java.util.Objects;

@Beta
public final class MissingPrincipalTypeException extends ConfigurationException {

    private static final long serialVersionUID = 2518139450060706738L;

    public static final MissingPrincipalTypeException createInstance(String typeName) {
        Objects.requireNonNull(typeName, "PrincipalType name");
        return new MissingPrincipalTypeException(createMessage(typeName), typeName);
    }

    private static final String createMessage(String typeName) {
        // The type name is the only positional argument of the localized message.
        return i18n.core("principal_error_message_missing_type", new String[] { typeName });
    }

    private final String typeName;

    private MissingPrincipalTypeException(String message, String typeName) {
        super(message);

        this.typeName = typeName;
    }

    public final String getMissingTypeName() {
        return this.typeName;
    }

}
