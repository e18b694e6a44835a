/*
 * Creates new persistent objects with a fresh base record, and loads existing ones by id through
 * the entity manager of the RepositoryManager.
 */
package core.traction.db.manager;

import core.traction.db.jpa.JpaBase;
import core.traction.db.jpa.JpaTractionObject;

import javax.persistence.EntityManager;

public class ObjectManager {
	
	private RepositoryManager repmgr;

	// ----------------------------------------------------------------
	public ObjectManager(RepositoryManager repmgr)
	{
		this.repmgr = repmgr;
	}
	
	// ----------------------------------------------------------------
	public <T extends JpaTractionObject> T newObject(Class<T> cls) {	
		
		// The new instance gets this JpaBase and its base id as object id. If instantiation or
		// setup throws, the message is printed and null is returned.
		JpaBase base = JpaBase.newBase();
		assert (base != null);
		
		@SuppressWarnings("unchecked")
		T newobj;
		try {
			newobj =   cls.newInstance();
			newobj.setBase(base);
			newobj.setObjectId(base.getBaseId());
		} catch (Exception ex) {
			System.out.println("newInstance caught exception: "+ex.getMessage());
			return null;
		}
		newobj.setBase(base);
	
		return newobj;
	}
	
	
	/**
	 * EntityManager.find returns null when no row has that id.
	 */
	public <T extends JpaTractionObject> T getTractionObject(String id, Class<T> cls)
	{
		EntityManager em = repmgr.getEntityManager();
		return em.find(cls,id);
	}
	
}
