package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.common.SecurityTag;
import com.bralatix.sdk.util.log.Debug;

/**
 * A specialized {@link SecurityTag} that accepts a permission as a tag
 * attribute.
 *
 * <h3>{@value #ATTR_CHAR} Attribute</h3>
 * A permission character holding the permission to test; only its first
 * character is used.  If the lookup into the {@link Permission} values by
 * character fails, a warning is logged.
 *
 * <h3>{@value #ATTR_NAME} Attribute</h3>
 * A permission name holding the permission to test.  Only used if the
 * {@value #ATTR_CHAR} attribute is unspecified.  If no {@link Permission}
 * can be looked up by name, a warning is logged.
 */
public abstract class PermissionTag extends SecurityTag {
    /**
     * The permission character to use.  If the lookup into the
     * {@link Permission} values by character fails, a warning is logged.
     *
     * @see PermissionTag
     */
    public static final String ATTR_CHAR = "char";

    /**
     * The permission name to use. Only used if the {@value #ATTR_CHAR}
     * attribute is unspecified. If no {@link Permission} can be looked up by
     * name, a warning is logged.
     *
     * @see PermissionTag
     */
    public static final String ATTR_NAME = "name";


    /**
     * Static type-safe helper to get a {@link Permission} from a
     * {@link PermissionTag}-like {@link GetProperty}. Returns {@code fallback}
     * if neither attribute is set; returns {@code null} if an attribute is set
     * but no permission matches it.
     *
     * @param tagProps tag attributes
     * @param fallback the {@link Permission} to return if no attribute is set.
     * @param attrChar name of the char permission attribute, or {@code null}.
     * @param attrName name of the name permission attribute, or {@code null}.
     * @return the {@link Permission} to check
     */
    public static final Permission getPermission(final GetProperty tagProps, final Permission fallback, final String attrChar, final String attrName) {
        // The fallback is only returned when neither attribute is set. A set attribute that
        // matches nothing yields null, not the fallback.
        Permission ret = fallback;
        final String charAttr = SimpleProperties.loadTrimmedOrNull(tagProps, attrChar);
        // A char attribute takes precedence; when it is set, the name attribute is never
        // consulted, even if the char lookup fails.
        if (charAttr != null) {
            // Only the first character counts: "rw" tests for 'r'. Trimming to null rules out an
            // empty string, so charAt(0) is in range.
            ret = Permission.getPermission(charAttr.charAt(0));
            if (ret == null) {
                // A new exception is created only to record a stack trace of where the
                // misconfigured tag was evaluated.
                Debug.logWarning(Debug.sdl, new ConfigurationException(), "No permission could be identified to test for char=" + charAttr);
            }
        } else {
            // If attrName is null, the name lookup is expected to produce null, leaving the
            // fallback in place.
            final String nameAttr = SimpleProperties.loadTrimmedOrNull(tagProps, attrName);
            if (nameAttr != null) {
                ret = Permission.getPermission(nameAttr);
                if (ret == null) {
                    Debug.logWarning(Debug.sdl, new ConfigurationException(), "No permission could be identified to test for perm=" + nameAttr);
                }
            }
        }
        return ret;
    }

    /**
     * Static type-safe helper to get a {@link Permission} from a
     * {@link PermissionTag} instance <code>tag</code>. Returns
     * {@code fallback} if neither attribute is set; returns {@code null} if an
     * attribute is set but no permission matches it.
     *
     * @param tag the tag on which to search for attributes.
     * @param scope the {@link Scope}
     * @param fallback the {@link Permission} to return if no attribute is set.
     * @param attrChar name of the char permission attribute, or {@code null}.
     * @param attrName name of the name permission attribute, or {@code null}.
     * @return the {@link Permission} to check
     */
    public static final Permission getPermission(final Tag tag, final Scope scope, final Permission fallback, final String attrChar, final String attrName) {
        return getPermission(
                tag.getAttributesAsGetProperty(scope), fallback,
                attrChar, attrName);
    }

    /**
     * Static type-safe helper to get a {@link Permission} from a
     * {@link PermissionTag} instance <code>tag</code>. Same as calling
     * {@link #getPermission(Tag, Scope, Permission, String, String)} with
     * {@link #ATTR_CHAR} and {@link #ATTR_NAME}.
     *
     * @param tag the tag on which to search for attributes.
     * @param scope the {@link Scope}
     * @param fallback the {@link Permission} to return if no attribute is set.
     * @return the {@link Permission} to check
     */
    public static final Permission getPermission(final Tag tag, final Scope scope, final Permission fallback) {
        // Uses the standard attribute names "char" and "name".
        return getPermission(tag, scope, fallback, ATTR_CHAR, ATTR_NAME);
    }
}
