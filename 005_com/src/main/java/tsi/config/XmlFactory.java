/*
 * Loads local XML entity configurations from the xml/entities folder of a configuration directory
 * and indexes them three ways: by element name, by each listed public id and by each listed system
 * id. init must run before the lookups; it fills the name map first and then builds the two id
 * maps from each entity's "public_ids" and "system_ids" lists. getEntityById looks up the public
 * id first and uses the system id only when that finds nothing.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Loads and returns local XML entities' configurations.
 */
public final class XmlFactory extends AbstractConfiguredElementFactory {
    private static final String XML_DIRECTORY = "xml";
    private static final String ENTITIES_DIRECTORY = "entities";
    private static final String ENTITY_PROP_NAME_PUBLIC_IDS = "public_ids";
    private static final String ENTITY_PROP_NAME_SYSTEM_IDS = "system_ids";

    /**
     * Filled by init; the two id maps below point to the same entity objects.
     */
    private final ConcurrentMap<String,LocalXmlEntity> name2entity = new ConcurrentHashMap<>();
    private final ConcurrentMap<String,LocalXmlEntity> publicId2entity = new ConcurrentHashMap<>();
    private final ConcurrentMap<String,LocalXmlEntity> systemId2entity = new ConcurrentHashMap<>();

    public final void init(String configDir){
        String xmlDir = configDir + File.separator + XML_DIRECTORY;
        // For "/conf" with a "/" separator this is "/conf/xml/entities".
        String entitiesDir = xmlDir + File.separator + ENTITIES_DIRECTORY;

        loader().createConfiguredElements(entitiesDir, LocalXmlEntity.class, null,name2entity);


        //Once the entities are loaded, build the book-keeping collections.
        Set<String> ids = new LinkedHashSet<>();

        for(LocalXmlEntity entity : name2entity.values()){
            Configuration config = entity.getConfiguration();
            ids.clear();
            SimpleProperties.loadList(config, "public_ids", ids, 1);
            for(String id : ids){
                // If two entities list the same id, the one visited later replaces the earlier
                // mapping.
                publicId2entity.put(id, entity);
            }
            ids.clear();
            SimpleProperties.loadList(config, "system_ids", ids, 1);
            for(String id : ids){
                systemId2entity.put(id, entity);
            }
        }
    }


    public final LocalXmlEntity getEntityById(String publicId, String systemId){
        // A null or unknown public id falls through to the system id; for example, an unknown
        // public id with a known system id returns the system id's entity.
        LocalXmlEntity entity = publicId == null ? null : publicId2entity.get(publicId);
        if(entity != null){
            return entity;
        } else {
            return systemId == null ? null : systemId2entity.get(systemId);
        }
    }

    public final LocalXmlEntity getEntityByName(String name){
        return name2entity.get(name);
    }
}
