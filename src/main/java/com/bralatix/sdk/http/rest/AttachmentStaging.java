package com.bralatix.sdk.http.rest;

import com.google.gson.JsonObject;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.TempFile;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * In-memory registry that stages uploaded files for subsequent creation
 * requests.
 * 
 * <p>The registry lasts only as long as the JVM. Entries expire approximately
 * 24 hours after staging; expired entries are pruned whenever a file is staged
 * or resolved.
 */
public final class AttachmentStaging
{
    /**
     * Metadata necessary to stage and resolve a {@link TempFile}.
     */
    private static final class StagedFile
    {
        private final String filename;
        private final String contentType;
        private final String description;
        private final String fileResourcePath;
        private final String owner;
        private final long createdAtMillis;

        private StagedFile(
            String filename,
            String contentType,
            String description,
            String fileResourcePath,
            String owner)
        {
            this.filename = filename;
            this.contentType = contentType;
            this.description = description;
            this.fileResourcePath = fileResourcePath;
            this.owner = owner;
            this.createdAtMillis = System.currentTimeMillis();
        }

        private boolean isExpired()
        {
            // An entry counts as expired only once strictly more than EXPIRY_MILLIS have passed
            // since it was staged.
            return System.currentTimeMillis() - createdAtMillis > EXPIRY_MILLIS;
        }
    }

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. The L suffix keeps the multiplication in
     * long arithmetic.
     */
    private static final long EXPIRY_MILLIS
        = 24L * 60L * 60L * 1000L;

    /**
     * This map is a static, concurrent map shared across all requests, keyed by a random token.
     */
    private static final Map<String, StagedFile> STAGED_FILES
        = new ConcurrentHashMap<>();

    private static final String UNKNOWN_OR_EXPIRED_MESSAGE
        = "Unknown or expired \"serverFileId\". Upload the file again via"
        + " POST /traction/rest/attachment.";

    private AttachmentStaging() {
        // not instantiable
    }

    /**
     * Stage {@code tempFile} for a subsequent attachment reference in an entry
     * creation request.
     * 
     * @param context
     *     current servlet context
     * @param tempFile
     *     temporary resource whose access parameters are required to
     *     reconstruct the file after this request
     * 
     * @return
     *     identifier to provide as {@code serverFileId} when attaching
     *     {@code tempFile} in a subsequent request by the same user
     */
    public static final String stage(Context context, TempFile tempFile) {
        // Expired entries are pruned on every stage call, so the map cannot keep growing with
        // abandoned uploads.
        evictExpired();

        // A random UUID is used so that tokens are not guessable or sequential.
        String token = UUID.randomUUID().toString();

        STAGED_FILES.put(
            token,
            new StagedFile(
                tempFile.getFilename(),
                tempFile.getContentType(),
                tempFile.getDescription(),
                tempFile.getFileResourcePath(),
                context.getUser().getName()
            )
        );

        return token;
    }

    /**
     * Resolve a previously staged temporary file.
     * 
     * @param context
     *     current servlet context
     * @param serverFileId
     *     identifier previously assigned to an uploaded file
     * @param attachment
     *     request object of the attachment
     * 
     * @return
     *     the staged {@link TempFile}
     * 
     * @throws MessageException
     *     if not found, expired or not owned by the current user
     */
    public static final TempFile resolveServerFileId(
        Context context,
        String serverFileId,
        JsonObject attachment)
    {
        evictExpired();

        StagedFile staged = STAGED_FILES.get(serverFileId);

        // The expiry check is repeated here because an entry can expire between evictExpired and
        // get.
        if (
            staged == null
            || staged.isExpired()
        ) {
            STAGED_FILES.remove(serverFileId);
            throw new MessageException(UNKNOWN_OR_EXPIRED_MESSAGE);
        }

        // An owner mismatch returns the same message as an unknown id, so the response does not
        // reveal whether another user's token exists. The entry is kept so its owner can still use
        // it.
        if (!staged.owner.equals(context.getUser().getName())) {
            throw new MessageException(UNKNOWN_OR_EXPIRED_MESSAGE);
        }

        FileData metadata = new FileData();

        metadata.setFilename(staged.filename);
        metadata.setContentType(staged.contentType);
        // A null description is stored as an empty string.
        metadata.setDescription(StringUtils.defaultString(staged.description));
        metadata.setFileResourcePath(staged.fileResourcePath);

        TempFile tempFile
            = context.getSdkFactory().getExistingTempFile(metadata);

        // The underlying temp resource may be gone even though the token is valid. The entry is
        // then dropped, so later lookups fail fast.
        if (tempFile == null) {
            STAGED_FILES.remove(serverFileId);
            throw new MessageException(UNKNOWN_OR_EXPIRED_MESSAGE);
        }

        return tempFile;
    }

    private static final void evictExpired() {
        STAGED_FILES.values().removeIf(StagedFile::isExpired);
    }
}
