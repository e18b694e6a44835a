/*
 * Loads a license attachment and exposes it to an SDL scope. modifyScope first resolves an
 * attachment ID from the token's first unnamed property. If none resolves, it returns false and
 * leaves the scope untouched. Otherwise it reads the attachment's bytes, parses them with
 * LicenseHelper and publishes the license map. The scope's "loaded" flag starts false and turns
 * true only after parsing succeeds.
 */
package tsi.license;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.InputStream;

import org.apache.commons.lang3.ArrayUtils;

import tsi.admin.CLicenseInfo;

public final class LicenseWidget extends SDLTokenRenderer {

    /**
     * Returns false only when no attachment ID resolves. Any failure while loading still returns
     * true, with "loaded" left false and the exception message in "errorMessage".
     */
    @Override
    public final boolean modifyScope(Token token, TokenContext context, Scope scope) {
        final TractionId licenseAttachmentId = getLicenseAttachmentId(token, context);
        if (licenseAttachmentId == null) {
            Debug.logWarning("Unable to determine a license file to put into scope for this license widget (" + context.getTractionId());
            return false;
        }
        // By default the license has not been loaded.
        scope.putBooleanProperty("loaded", false);
        // Every failure in this block, including the two exceptions thrown below, lands in the
        // single catch at the end.
        try {
            final Attachment attach = context.getContext().getJournal().getAttachment(licenseAttachmentId, scope.getCurrentJournalRequest());
            // A null or invalid attachment is turned into an exception so that it takes the same
            // error path as a read or parse failure.
            if (attach == null) {
                throw new NullPointerException("The attachment " + licenseAttachmentId + " was missing or unavailable.");
            }
            if (!attach.isValid()) {
                throw new JournalException("The attachment " + licenseAttachmentId + " was missing or unavailable.");
            }
            // The stream is closed by try-with-resources even when parsing throws.
            try (InputStream in = attach.getInputStream()) {
                final byte[] data = FileUtil.readContentBytes(in);
                final CLicenseInfo license = LicenseHelper.getLicenseFromData(data);

                scope.setVariable("license", license.asMap());
                // This line runs only after asMap has been published, so a parse failure leaves
                // "loaded" false.
                scope.putBooleanProperty("loaded", true);
            }
        } catch (Exception e) {
            Debug.logWarning(Debug.render, e, "Failed to retrieve the attachment " + licenseAttachmentId);
            scope.setVariable("errorMessage", e.getMessage());
        }
        return true;
    }

    /**
     * Returns null, and logs a warning except for an invalid ID, when the spec yields no usable ID
     * or the ID is not of the attachment type.
     */
    private final TractionId getLicenseAttachmentId(Token token, TokenContext context) {
        String idSpec = token.getFirstUnnamedProperty();
        // A spec starting with "@" is relative to the current entry.
        if (idSpec.indexOf("@") == 0) {
            // Assume the scope's context TractionId describes the containing project and article ID.
            final TractionId entry = context.getTractionId();
            // The project name and entry are joined in front of the spec, so project P, entry 12
            // and spec "@x" become "P12@x".
            idSpec = entry.getProject().getName() + entry.getEntry() + idSpec;
        }

        // ArrayUtils.isEmpty treats both a null and a zero-length result as no match.
        final TractionId[] ids = context.getContext().getRapidSelector().parseTractionIds(idSpec);
        if (ArrayUtils.isEmpty(ids)) {
            Debug.logWarning("Failed to identify a license file attachment ID for " + idSpec + ".");
            return null;
        }
        // Only the first item is considered.
        final TractionId id = ids[0];
        // An invalid first ID returns null without logging.
        if (!id.isValid()) {
            return null;
        }
        final int type = id.getType();
        // Type 2 identifies an attachment.
        if (type != 2) {
            Debug.logWarning("The type of the attachment " + id + " was " + type + " (expected " + 2 + ").");
            return null;
        }
        return id;
    }

}
