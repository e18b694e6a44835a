/*
 * Guards a server-admin page and carries out admin actions on cached principal metadata. isTrue
 * lets only server admins through, then handles the URL's action parameter. The "remove" action
 * clears one principal's data of one type, and "removeall" clears everything. Any failure message
 * is put in the scope for the page to show.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.admin.PrincipalMetadataCollectionType;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;
import tsi.sdk.admin.DefaultPrincipalEncodingParts;
import tsi.sdk.admin.principal.Principal_;

public final class PrincipalMetadataCollectionsAdmin extends BooleanScopeTag {

  public PrincipalMetadataCollectionsAdmin(Configuration config) {
    super(config);
  }

    @Override
    public final boolean isTrue(final Scope scope) {
        try {
            // Only an AuthenticationException is caught below. Any other exception from this check
            // passes through unchanged.
            scope.getContext().getSecurityManager().checkServerAdminX();
        } catch (final AuthenticationException e) {
            TractionSecurityException.sendLoginPrompt(e, scope.getContext());
            // The login prompt has already been sent, so rendering stops here.
            throw new ViewCompleteException();
        }
        performActions(scope);
        return true;
    }
    
    private final void performActions(final Scope scope) {
        final Context context = scope.getContext();
        final CTractionUrl url = context.getUrl();
        final String action = SimpleProperties.loadString(url, "principal_metadata_admin_action");
        // With no action parameter, nothing is done and "errorMessage" is left untouched.
        if (StringUtils.isNotEmpty(action)) {
            // The POST and browser-id checks run before any action, including "refresh" and
            // actions that are not recognized.
            context.getRequest().checkPostX();
            context.getSecurityManager().checkBrowserIdX(context);
            String errorMessage = null;
            switch (action) {
            case "remove":
                try {
                    removeRow(url);
                } catch (IOException | RuntimeException e) {
                    errorMessage = e.getMessage();
                }
                break;
            case "removeall":
                try {
                    removeAll();
                } catch (IOException | RuntimeException e) {
                    errorMessage = e.getMessage();
                }
                break;
            case "refresh":
                break;
            default:
                Debug.logWarning("Unrecognized external principal data admin command " + action);
                break;
            }
            // Set after every non-empty action. The value is null on success, and on an
            // unrecognized command.
            scope.setVariable("errorMessage", errorMessage);
        }
    }
    
    private final void removeRow(final CTractionUrl url)
            throws IOException {
        final String principalTypeName = SimpleProperties.loadString(url, "principal_metadata_admin_ptype");
        final String principalObjectType = SimpleProperties.loadString(url, "principal_metadata_admin_otype");
        final String principalId = SimpleProperties.loadString(url, "principal_metadata_admin_id");
        final String dataTypeName = SimpleProperties.loadString(url, "principal_metadata_admin_dtype");
        final PrincipalMetadataCollectionType dataType = ConfigurationManager.getUserDirectories().getPrincipalMetadataCollectionType(dataTypeName);
        // An unknown data type name throws NullPointerException with the message "data type".
        // performActions catches it and shows that text as the error message.
        Objects.requireNonNull(dataType, "data type");
        // The principal key is encoded from the type name, object type and id. Only that
        // principal's entry for the given data type is cleared.
        Principal_.metadataTracker().clear(DefaultPrincipalEncodingParts.forParts(principalTypeName, principalObjectType, principalId), dataType);
    }
    
    private final void removeAll()
            throws IOException {
        // Clears the tracked metadata for every principal and every data type at once.
        Principal_.metadataTracker().clearAll();
    }

}
