/*
 * Loads XML entity definitions from a config directory's xml/entities subdirectory and indexes
 * them three ways: by name, by each public id and by each system id. All three maps are filled
 * only in the constructor and read afterwards. getEntityById lets callers find a local entity from
 * whichever identifier they hold.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class XmlFactory extends AbstractConfiguredElementFactory {
	// Directory Constants
	private static final String XML_DIRECTORY = "xml";
	private static final String ENTITIES_DIRECTORY = "entities";

	// Entity property constants
	private static final String ENTITY_PROP_NAME_PUBLIC_IDS = "public_ids";
	private static final String ENTITY_PROP_NAME_SYSTEM_IDS = "system_ids";

	public static final XmlFactory createInstance(String configDirectoryPath) {
		return new XmlFactory(configDirectoryPath);
	}

	private static final String getEntitiesDirectoryPath(String configDirectoryPath) {
		// For example "/conf" becomes "/conf/xml/entities" with a "/" separator.
		return configDirectoryPath + File.separator + XML_DIRECTORY + File.separator + ENTITIES_DIRECTORY;
	}

	// Data - Those that we create in our constructor (taken as a list,
	// these are invariant)
	private final ConcurrentMap<String, LocalXmlEntity> name2entity = new ConcurrentHashMap<>();
	private final ConcurrentMap<String, LocalXmlEntity> publicId2entity = new ConcurrentHashMap<>();
	private final ConcurrentMap<String, LocalXmlEntity> systemId2entity = new ConcurrentHashMap<>();

	private XmlFactory(String configDirectoryPath) {
		super(configDirectoryPath);

		// name2entity is filled first; both id maps are derived from its entities below.
		initLoader().createConfiguredObjects(getEntitiesDirectoryPath(configDirectoryPath), LocalXmlEntity.class, null, this.name2entity);
		// One set is reused and cleared before each list load, and being a set it drops ids
		// repeated within one entity's list.
		Set<String> ids = new LinkedHashSet<>();
		for( LocalXmlEntity entity : this.name2entity.values() ) {
			Configuration config = entity.getConfiguration();

			ids.clear();
			SimpleProperties.loadList(config, ENTITY_PROP_NAME_PUBLIC_IDS, ids, 1);
			for( String id : ids ) {
				// If two entities list the same id, the later put replaces the earlier, and the
				// order of iterating a ConcurrentHashMap is not defined.
				this.publicId2entity.put(id, entity);
			}

			ids.clear();
			SimpleProperties.loadList(config, ENTITY_PROP_NAME_SYSTEM_IDS, ids, 1);
			for( String id : ids ) {
				this.systemId2entity.put(id, entity);
			}
		}
	}

	public final LocalXmlEntity getEntityById(String publicId, String systemId) {
		// ConcurrentHashMap rejects null keys, and either id may be absent
		LocalXmlEntity entity = publicId != null ? this.publicId2entity.get(publicId) : null;
		// The public id is tried first; the system id is consulted only when the public id is null
		// or not indexed.
		if( entity != null ) return entity;
		return systemId != null ? this.systemId2entity.get(systemId) : null;
	}

	public final LocalXmlEntity getEntityByName(String name) { return this.name2entity.get(name); }
}
