/*
 * Boolean scope tag for the admin page that manages principal metadata collections. It requires
 * server admin rights, sending a login prompt otherwise. It then runs the action named in the URL
 * and always answers true, so its body renders after the action. "remove" clears one principal's
 * entry for a data type, "removeall" clears every entry, and "refresh" changes nothing. A failure
 * becomes an error message on the scope and the view instead of aborting the page.
 */
package core.traction.sdk.view.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.admin.PrincipalMetadataCollectionType;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.admin.DefaultPrincipalEncodingParts;

public final class PrincipalMetadataCollectionsAdmin extends BooleanScopeTag {

    public PrincipalMetadataCollectionsAdmin(final Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(final Scope scope) {
        try {
            // The authorization check runs before performActions, so a non-admin can never reach a
            // clear operation.
            scope.getContext().getSecurityManager().checkServerAdminX();
        } catch(final AuthenticationException ax) {
            TractionSecurityException.sendLoginPrompt(ax, scope.getContext());
            throw new ViewCompleteException();
        }

        performActions(scope);

        return true;
    }

    private final void performActions(final Scope scope) {
        final Context context = scope.getContext();
        final CTractionUrl url = context.getUrl();
        // With no action parameter the page only renders, and no POST or browser-id checks are
        // made.
        final String action = SimpleProperties.loadString(url, "principal_metadata_admin_action");
        if(StringUtils.isNotEmpty(action)) {
            // These checks run before the switch, so every action, including "refresh" and unknown
            // ones, must arrive as a POST carrying the browser id.
            context.getRequest().checkPostX();
            context.checkBrowserIdX();

            String errMessage = null;
            switch(action) {
            case "remove":
                try {
                    removeRow(url);
                }
                catch (final IOException | RuntimeException ix) {
                    errMessage = ix.getMessage();
                }

                break;
            case "removeall":
                try {
                  removeAll();
              }
              catch (final IOException | RuntimeException ix) {
                  errMessage = ix.getMessage();
              }

              break;
            case "refresh":
                break;
            default:
            // An unrecognized action is only logged and leaves errMessage null.
            Debug.logWarning("Unrecognized external principal data admin command " + action);
            }

            scope.setVariable("errorMessage", errMessage);
            context.getTractionView().addErrorMessage(errMessage);
        }
    }

    /**
     * The principal key is built from the ptype, otype and id parameters. An unknown dtype name
     * resolves to null, and requireNonNull then throws a NullPointerException labelled "data
     * type", which performActions reports as the error message.
     */
    private final void removeRow(final CTractionUrl url) throws IOException {
        final String ptype = SimpleProperties.loadString(url, "principal_metadata_admin_ptype");
        final String otype = SimpleProperties.loadString(url, "principal_metadata_admin_otype");
        final String id    = SimpleProperties.loadString(url, "principal_metadata_admin_id");

        final String dtype = SimpleProperties.loadString(url, "principal_metadata_admin_dtype");
        final PrincipalMetadataCollectionType dtype_impl
            = tsi.config.ConfigurationManager.getUserDirectories().getPrincipalMetadataCollectionType(dtype);
        Objects.requireNonNull(dtype_impl, "data type");

        tsi.sdk.admin.principal.Principal_.metadataTracker().clear(DefaultPrincipalEncodingParts.forParts(ptype, otype, id)
                                                                   , dtype_impl);
    }

    private final void removeAll() throws IOException {
        tsi.sdk.admin.principal.Principal_.metadataTracker().clearAll();
    }
}
