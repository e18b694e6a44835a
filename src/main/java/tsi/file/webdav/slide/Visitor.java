/*
 * Declares three boolean callbacks, each taking a TractionId_ and flags: one for an attachment,
 * one for an entry share root with an optional attach directory, one for an entry share file.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.MessageException;

import core.traction.journal.atom.TractionId_;

import java.io.File;

interface Visitor {
  boolean visitAttachment(TractionId_ id, boolean isIssue, boolean withVersions) throws MessageException;
  boolean visitEntryShareRoot(TractionId_ id, boolean hasBinder, boolean isIssue, /*Nullable*/ File attachDir)
    throws MessageException;
  boolean visitEntryShareFile(TractionId_ id, boolean isIssue, File dossierDir) throws MessageException;
}
