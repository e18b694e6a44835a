package com.bralatix.sdk.edit;

/**
 * <p>
 * An abstract representation of an <i>attachment edit</i> that is submitted to
 * an existing, previously created attachment on the server.
 * 
 * @See NewEntry
 * @See NewEdit
 * @See NewAttachment
 * 
 */
public interface NewAttachmentEdit extends NewAttachment, NewEdit {
}
