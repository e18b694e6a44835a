/*
 * Reads and replaces the property maps of a JpaTractionObject, one map kept on its base and one on
 * the object itself, and constructs new property entities. Each method delegates directly to the
 * object, its base or a constructor, with no query or persistence step.
 */
package core.traction.db.manager;

import core.traction.db.jpa.JpaBase;
import core.traction.db.jpa.JpaBaseProperty;
import core.traction.db.jpa.JpaObjectProperty;
import core.traction.db.jpa.JpaTractionObject;

import java.util.Map;

public class PropertyManager
{
    RepositoryManager repmgr;


    PropertyManager(RepositoryManager repmgr)
    {
        this.repmgr = repmgr;
    }


    public Map<String,JpaBaseProperty> getBaseProperties(JpaTractionObject obj)
    {
        return obj.getBaseProperties();
    }

    public Map<String,JpaObjectProperty> getVersionProperties(JpaTractionObject obj)
    {
        return obj.getProperties();
    }

    public void setBaseProperties(JpaTractionObject obj, Map<String,JpaBaseProperty> props)
    {
        // Writes go through obj.getBase(), while getBaseProperties reads through obj itself.
        obj.getBase().setProperties(props);
    }

    public void setVersionProperties(JpaTractionObject obj, Map<String,JpaObjectProperty> props)
    {
        // Replaces the object's own property map with the given one.
        obj.setProperties(props);
    }

    public JpaObjectProperty newObjectProperty(String name, JpaTractionObject obj)
    {
        // The property is only constructed here, not stored; persisting it is left to the caller.
        JpaObjectProperty prop = new JpaObjectProperty(name,obj);
        return prop;
    }

    public JpaBaseProperty newBaseProperty(String name, JpaBase base)
    {
        // Like newObjectProperty, the base property is built but not stored.
        JpaBaseProperty prop = new JpaBaseProperty(name,base);
        return prop;
    }
}
