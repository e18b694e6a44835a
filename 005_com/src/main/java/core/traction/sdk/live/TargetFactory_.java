/*
 * Maps TractionIds, entries, items, attachments, files and projects to native Target objects,
 * returning null whenever an input is null, invalid or of an unmapped kind. Id-based calls check
 * idHasTargetMapping and then build an EntryAssociatedTarget. The reply variants also check
 * projectHasTargetMapping for the project that receives the reply post. Files are routed by what
 * they belong to: attachments by their own id, otherwise the owning entry, otherwise the owning
 * project.
 */
package core.traction.sdk.live;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.live.Target;
import com.bralatix.sdk.live.TargetFactory;
import com.bralatix.sdk.util.UrlUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * A {@link Target} factory for common Target types in TEE engine.
 */
public class TargetFactory_ implements TargetFactory {

    /**
     * Created when the class loads; the factory has no instance fields, so this one object serves
     * all callers.
     */
    private static final TargetFactory_ instance = new TargetFactory_();

    /**
     * @return An instance (a singleton).
     */
    public static final TargetFactory_ getInstance() {
        return instance;
    }

    @Override
    public final Target fromTractionId(final TractionId id) {
        if( !idHasTargetMapping( id ) ) return null;
        return EntryAssociatedTarget.forTractionId( id );
    }

    @Override
    public final Target
            fromTractionIdAndReplyPostProject( final TractionId replyTargetId, final Project replyPostProject ) {
        if( !idHasTargetMapping( replyTargetId ) ) return null;
        // An unusable reply project does not reject the call here; the target is still built with
        // a null project. The entry and item reply variants return null in that case instead.
        if( projectHasTargetMapping( replyPostProject ) ) {
            return EntryAssociatedTarget.forReplyToTractionId( replyTargetId, replyPostProject );
        }
        else {
            return EntryAssociatedTarget.forReplyToTractionId( replyTargetId, null );
        }
    }

    @Override
    public final Target fromFile( final File file ) {
        if( file == null || !file.isValid() ) return null;
        // Checked first because an Attachment is also a File; attachments resolve through their
        // own id rather than through a share-URL path.
        if( file instanceof Attachment ){
            return fromAttachment( (Attachment)file );
        }
        final TractionId associatedEntry = file.getEntryTractionId();
        if( associatedEntry != null ) {
            // The path is the display URL with the entry's share URL stripped from its start, e.g.
            // display "S/dir/x.txt" with share URL "S" gives "/dir/x.txt". StringUtils.removeStart
            // returns the display URL unchanged if it does not begin with that prefix.
            final String path =
                    StringUtils.removeStart( file.getDisplayURL( null ), associatedEntry.getShareURL( null ) );
            return EntryAssociatedTarget.forShareFile( associatedEntry, path );
        }
        final Project associatedProject = file.getProject();
        if( associatedProject != null ) {
            final String path =
                    StringUtils.removeStart( file.getDisplayURL( null ), associatedProject.getShareURL( null ) );
            // Unlike the entry case, the project-relative path is passed through
            // UrlUtil.getUrlDecoded before the target is built.
            return ProjectAssociatedTarget.forShareFile( associatedProject, UrlUtil.getUrlDecoded( path ) );
        }
        return null;
    }

    @Override
    public final Target fromEntry( final Entry entry ) {
        if( entry == null ) return null;
        // Uses getOriginal(), so the target is built from the original id and not from the id
        // attached to this entry object.
        return fromTractionId( entry.getTractionId().getOriginal() );
    }

    @Override
    public final Target fromEntryAndReplyPostProject( final Entry entry, final Project replyPostProject ) {
        // All three conditions must pass. The same original id that is checked for a mapping is
        // then passed to forReplyToTractionId.
        if( entry == null || !idHasTargetMapping( entry.getTractionId().getOriginal() )
                || !projectHasTargetMapping( replyPostProject ) ) return null;
        return EntryAssociatedTarget.forReplyToTractionId( entry.getTractionId().getOriginal(), replyPostProject );
    }

    @Override
    public final Target fromItem( final Item item ) {
        if( item == null ) return null;
        return fromTractionId( item.getTractionId().getOriginal() );
    }

    @Override
    public Target fromItemAndReplyPostProject( final Item item, final Project replyPostProject ) {
        if( item == null || !idHasTargetMapping( item.getTractionId().getOriginal() )
                || !projectHasTargetMapping( replyPostProject ) ) return null;
        return EntryAssociatedTarget.forReplyToTractionId( item.getTractionId().getOriginal(), replyPostProject );
    }

    @Override
    public final Target fromAttachment( final Attachment attachment ) {
        if( attachment == null ) return null;
        return fromTractionId( attachment.getTractionId() );
    }

    @Override
    public final Target fromUser( final User user ) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public final Target fromProject( final Project project ) {
        if( project == null || !project.isValid() ) return null;
        return ProjectAssociatedTarget.forProject( project );
    }

    /**
     * @param id
     *            only some types of {@link TractionId} are currently mapped to native {@link Target}s.
     * @return Whether a given {@link TractionId} is of a type with a native {@link Target} mapping.
     */
    private final boolean idHasTargetMapping( final TractionId id ) {
        if( id == null || !id.isValid() ) return false;
        // Types 1 and 4 report no mapping; every other type of a valid id does.
        switch( id.getType() ) {
            case 1:
            case 4:
                return false;
            default:
                return true;
        }
    }

    private final boolean projectHasTargetMapping( final Project project ) {
        if( project == null || !project.isValid() ) return false;
        return true;
    }

}
