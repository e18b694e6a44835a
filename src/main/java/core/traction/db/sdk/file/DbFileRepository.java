/*
 * Serves attachments through the inherited Slide-based repository while attachment records live in
 * the database, so each hook here either reads a database row or does nothing. A static helper
 * drops the Slide schema by evaluating the "delete" block of a compiled SDL template, with
 * connection settings copied from the Slide properties into JPA property names. Attachment files
 * sit directly in the given directory and are named by the metadata's string form. Sub-paths are
 * the URI unchanged, and links and metadata are never written here.
 */
package core.traction.db.sdk.file;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.file.AttachmentInfo;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.CoreTractionException;
import core.traction.db.DbEngine;
import core.traction.db.jpa.JpaAttachment;
import core.traction.db.util.DBConstants;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.sdk.file.SimpleAttachmentInfo;

import java.io.File;
import java.io.IOException;

import tsi.config.ConfigurationManager;
import tsi.file.webdav.slide.SlideFileRepository;
import tsi.sdk.Context_;

public class DbFileRepository extends SlideFileRepository {

	/**
	 * Evaluates only the template's "delete" block, in a global scope built for that block, and
	 * discards whatever output it produces. An IOException during evaluation is logged and
	 * rethrown as CoreTractionException, so callers see a single checked exception type.
	 */
	public static final void dropSlideSchema(final Context con, final GetProperty props) throws CoreTractionException {
        final SdlFactory fact = ConfigurationManager.getSdlFactory();
        final CompiledTemplate template = fact.getCompiledTemplate("com.bralatix.sdl.dbschema.createschema");
        final Tag block = template.getBlock("delete");
        final Scope scope = fact.createGlobalScope(template,con,block);
        // The Slide driver is bound twice, under a literal variable name and again under the JPA
        // driver name, so the template finds it under either one.
        scope.setVariable("com.bralatix.dbconnect.driver",props.getProperty(DBConstants.SLIDE_DRIVER_PROP));
        scope.setVariable(DBConstants.JPA_DRIVER_PROP      ,props.getProperty(DBConstants.SLIDE_DRIVER_PROP  ));
        scope.setVariable(DBConstants.JPA_URL_PROP,        props.getProperty(DBConstants.SLIDE_URL_PROP));
        scope.setVariable(DBConstants.JPA_USER_PROP,         props.getProperty(DBConstants.SLIDE_USER_PROP));
        scope.setVariable(DBConstants.JPA_PASSWORD_PROP,          props.getProperty(DBConstants.SLIDE_PASSWORD_PROP));
        try {
            block.evalIgnoringOutput(scope);
        }
        catch (final IOException e) {
            Debug.logError(e,"Failed to drop slide schema");
            throw new CoreTractionException(e);
        }
    }		

    public DbFileRepository(final Configuration c) {
        super(c);
    }

    @Override
    protected AttachmentInfo getAttachmentInfoImpl(final Context_ ctx, final TractionId_ originalattachmentId) {
        // The lookup uses the original id held inside the given TractionId, while the returned
        // info keeps the passed id and adds the stored name. When no row matches, the result is
        // null.
        final JpaAttachment attachment = DbEngine.getRepositoryQueryManager().getAttachmentManager().getAttachment(originalattachmentId.getOriginal());
        return (attachment==null) ? null : new SimpleAttachmentInfo(originalattachmentId,attachment.getName());
    }

    @Override
    protected boolean requiresWrappedAttachment() {
        return false;
    }

    @Override
    protected File getAttachmentFile(final File dir, final FileData attachmentMetadata) {
        // The file name comes from String.valueOf of the metadata, so a null metadata yields a
        // file literally named "null" in the directory.
        return new File(dir,String.valueOf(attachmentMetadata));
    }

    @Override
    protected String getSubPath(final String uri, final FileData attachmentMetadata) {
        return uri;  //everything is flat
    }

    @Override
    protected void saveAttachmentLink(final TractionId_ attachmentId, final TractionId_ original, final FileData attachmentMetadata) {
        //nothing to do
    }

    @Override
    protected void saveAttachmentMetadata(final Project_ project, final int serial, final FileData metadata) {
        //nothing to do
    }
}
