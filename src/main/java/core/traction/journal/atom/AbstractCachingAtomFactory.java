/*
 * Atom factory that answers project, user and label-name lookups from an AtomCache instead of
 * calling the wrapped factory, which it only passes to the forwarding base class. Every lookup
 * shown here reads the matching cache section and, when the cache returns null, returns the
 * corresponding getInvalid placeholder rather than null.
 */
package core.traction.journal.atom;

import com.bralatix.sdk.LabelType;

import java.util.UUID;

import tsi.cache.AtomCache;
import tsi.sdk.ReferenceType_;

public abstract class AbstractCachingAtomFactory<P extends Project_,U extends User_,T extends TractionId_,L extends LabelName_,Y extends ReferenceType_,N extends PageName_,A extends AbstractAtomFactory<P,U,T,L,Y,N>>
extends StaticForwardingAtomFactory<P,U,T,L,Y,N,A> {
	
	private final AtomCache<?,P,U,L> cache;
	
	protected AbstractCachingAtomFactory(A wrapped,AtomCache<?,P,U,L> cache) {
		super(wrapped);
		this.cache=cache;
	}
	
	@Override
	public P getProject(int projectId) {
		final P requested=cache.getProjects().getProject(projectId);
		if(requested == null) {
			return getInvalidProject();
		} else {
			return requested;
		}
	}
	
	@Override
	public P getProject(String name) {
		final P requested=cache.getProjects().getProject(name);
		if(requested == null) {
			return getInvalidProject();
		} else {
			return requested;
		}
	}
	
	@Override
	public U getUser(int userId) {
		final U requested=cache.getUsers().getUser(userId);
		if(requested == null) {
			return getInvalidUser();
		} else {
			return requested;
		}
	}
	
	@Override
	public U getUser(String userName) {
		final U requested=cache.getUsers().getUser(userName);
		if(requested == null) {
			return getInvalidUser();
		} else {
			return requested;
		}
	}
	
	@Override
	public L getLabelName(long labelNameId) {
		final L requested=cache.getLabelNames().getLabelName(labelNameId);
		if(requested == null) {
			return getInvalidLabelName();
		} else {
			return requested;
		}
	}
	
	@Override
	public L getLabelName(UUID labelNameUUID) {
		final L requested=cache.getLabelNames().getLabelName(labelNameUUID);
		if(requested == null) {
			return getInvalidLabelName();
		} else {
			return requested;
		}
	}
	
	@Override
	public L getLabelName(P project,String labelName) {
		// The two-argument form fixes the label type to LabelType.TOPIC, so it finds only topic
		// labels in that project.
		return getLabelName(project,LabelType.TOPIC,labelName);
	}
	
	@Override
	public L getLabelName(P project,LabelType labelType,String labelName) {
		// The label is looked up by project id, type and name together; a null project fails here
		// with a NullPointerException before the cache is consulted.
		final L requested=cache.getLabelNames().getLabelName(project.getId(),labelType,labelName);
		if(requested == null) {
			return getInvalidLabelName();
		} else {
			return requested;
		}
	}
	
}
