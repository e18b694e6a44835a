/*
 * Builds convenience lookups on top of a smaller set of abstract primitives that subclasses
 * supply. Fixed sentinel ids select the global, invalid, visitor, owner and super objects. When a
 * string cannot be parsed, the lookup returns an invalid object instead of throwing. Page name
 * lookups turn request parameters into a moderation mode and delegate to the variants that take a
 * mode.
 */
package core.traction.journal.atom;

import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.StringUtil;

import core.traction.journal.RequestModerationParameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import tsi.sdk.ReferenceType_;

public abstract class AbstractAtomFactory<P extends Project_,U extends User_,T extends TractionId_,L extends LabelName_,Y extends ReferenceType_,N extends PageName_>
implements AtomFactory<P,U,T,L,Y,N> {
	
	protected AbstractAtomFactory( ) { }
	
	@Override // Object
	public String toString( ) {
		return getClass( ).getName( );
	}
	
	@Override // AtomFactory
	public final P getGlobalProject( ) {
		return getProject( -126 );
	}
	
	@Override // AtomFactory
	public final P getInvalidProject( ) {
		return getProject( -1 );
	}
	
	@Override // AtomFactory
	public final List<P> getProjects( ) {
		return getProjects( ActiveStatusFilter.EITHER );
	}
	
	@Override // AtomFactory
	public final P getProjectFromId( String idString ) {
		// A non-numeric or overflowing string such as "abc" or "99999999999" throws
		// NumberFormatException and yields the invalid project.
		try {
			return getProject( Integer.parseInt( idString ) );
		} catch( NumberFormatException e ) {
			return getInvalidProject( );
		}
	}
	
	@Override // AtomFactory
	public final P getProjectFromIdOrName( String idOrNameString ) {
		// Strings the helper accepts as non-negative numbers go to the id path; all others are
		// looked up by name.
		if( StringUtil.isNonNegativeNumber( idOrNameString ) ) {
			return getProjectFromId( idOrNameString );
		} else {
			return getProject( idOrNameString );
		}
	}
	
	@Override // AtomFactory
	public final U getInvalidUser( ) {
		return getUser( -102 );
	}
	
	@Override // AtomFactory
	public final U getVisitorUser( ) {
		return getUser( -1 );
	}
	
	@Override // AtomFactory
	public final U getOwnerUser( ) {
		return getUser( -69 );
	}
	
	@Override // AtomFactory
	public final U getSuperUser( ) {
		return getUser( -126 );
	}
	
	@Override // AtomFactory
	public final U getUserFromId( String userIdSpec ) {
		try {
			return getUser( Integer.parseInt( userIdSpec ) );
		} catch( NumberFormatException e ) {
			return getInvalidUser( );
		}
	}
	
	@Override // AtomFactory
	public final U getUserFromIdOrName( String idOrNameString ) {
		// The id path is tried first and kept only if the result is valid. For example, "bob"
		// fails to parse, gives the invalid user and so falls back to the name lookup.
		final U ret = getUserFromId( idOrNameString );
		if( ret.isValid( ) ) {
			return ret;
		} else {
			return getUser( idOrNameString );
		}
	}
	
	@Override // AtomFactory
	public final List<U> getUsers( ) {
		return getUsers( ActiveStatusFilter.EITHER );
	}
	
	@Override
	public final T getTractionIdForDraftName(int projid,String name) {
		// Resolves the current version of the page name in draft mode, then turns that name into
		// an id.
		return getTractionId(getCurrentName(projid,name,ModerationMode.DRAFT));
	}
	
	@Override
	public final T getTractionIdForPublishedName(int projid,String name) {
		return getTractionId(getCurrentName(projid,name,ModerationMode.PUBLISH));
	}
	
	public final T getEntryId(P project,long fqid) {
		// When the given project matches the project encoded in fqid, it is reused with the local
		// entry number, which saves a project lookup. A null or different project falls through to
		// the fqid-only lookup.
		if(project != null && project.getId() == projectId(fqid)) {
			return getEntryId(project,entryId(fqid));
		} else {
			return getEntryId(fqid);
		}
	}
	
	@Override // AtomFactory
	public final boolean loadIdList(String name,GetProperty store,Collection<? super T> list,char spaceSeparator) {
		// A typed temporary list lets the helper work with the concrete id class while the
		// caller's list may be any supertype. Whatever was loaded is appended even when the helper
		// returns false.
		final List<T> loadList=new ArrayList<T>( );
		final boolean result=ComplexPropertyList.loadList(name,store,getTractionIdClass( ),loadList,spaceSeparator);
		list.addAll(loadList);
		return result;
	}
	
	@Override // AtomFactory
	public boolean isSystemLabelName(long labelNameId) {
		final L ln=getLabelName(labelNameId);
		if(ln == null) {
			return false;
		} else {
			return ln.isSystem();
		}
	}
	
	protected abstract N getCurrentName(int projid,String name,ModerationMode mode);
	
	protected abstract N getCurrentName(String name,long fqnameid,ModerationMode mode);
	
	protected abstract Class<T> getTractionIdClass( );
	
	protected abstract T getTractionId(N name);
	
	/**
	 * Null parameters give DRAFT. Parameters that are not in draft preview for the project give
	 * PUBLISH, and all others give DRAFT. An invalid project is passed on as null.
	 */
	private final ModerationMode getModerationMode(int pid,RequestModerationParameters rctx) {
		P sdkpj=getProject(pid);
		if(! sdkpj.isValid( )) {
			sdkpj=null;
		}
		if((rctx != null) && ! rctx.isDraftPreviewMode(sdkpj,null)) {
			return ModerationMode.PUBLISH;
		} else {
			return ModerationMode.DRAFT;
		}
	}
	
	@Override // AtomFactory
	public final N getCurrentName(int projid,String name,RequestModerationParameters rctx) {
		return getCurrentName(projid,name,getModerationMode(projid,rctx));
	}
	
	@Override // AtomFactory
	public final N getCurrentName(long fqnameid,RequestModerationParameters rctx) {
		// Name ids carry their project, so the project used for the mode decision is taken from
		// fqnameid.
		return getCurrentName(fqnameid,getModerationMode(projectIdFromNameId(fqnameid),rctx));
	}
	
	@Override
	public final N getCurrentName(long fqnameid,ModerationMode mode) {
		// No name is known here, so null is passed to the primitive that takes a name and an id.
		return getCurrentName(null,fqnameid,mode);
	}
	
	@Override
	public final N getCurrentName(String name,long fqnameid,RequestModerationParameters rctx) {
		return getCurrentName(name,fqnameid,getModerationMode(projectIdFromNameId(fqnameid),rctx));
	}
	
	@Override // AtomFactory
	public final N getHistoricName(String name,long fqnameid,RequestModerationParameters rctx) {
		return getHistoricName(name,fqnameid,getModerationMode(projectIdFromNameId(fqnameid),rctx));
	}
	
	@Override // AtomFactory
	public final N getHistoricName(int projid,String name,long fqmessid,RequestModerationParameters rctx) {
		return getHistoricName(projid,name,fqmessid,getModerationMode(projid,rctx));
	}
	
}
