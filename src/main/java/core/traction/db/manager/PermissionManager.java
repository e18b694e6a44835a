/*
 * Reads permission data through the JPA EntityManager that the RepositoryManager supplies. Each
 * lookup builds a JPQL query, binds a name, id, project or code parameter, and returns
 * JpaPrincipalPermission lists or a single JpaPermission. Every query method calls
 * getEntityManager on the repository manager, so it must be set first, either by the one-argument
 * constructor or by the setter. Server-wide permissions are the ones stored under the project
 * named *GLOBAL*.
 */
package core.traction.db.manager;

import com.bralatix.sdk.util.log.Debug;

import core.traction.db.jpa.JpaPermission;
import core.traction.db.jpa.JpaPrincipalPermission;
import core.traction.db.jpa.JpaProject;
import core.traction.db.jpa.JpaUser;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

public class PermissionManager
{
    /**
     * Supplies the EntityManager for every query; it stays null after the no-argument constructor
     * until setRepositoryManager is called.
     */
    private RepositoryManager repositoryManager;

    public PermissionManager()
    { }

    public PermissionManager(RepositoryManager repositoryManager)
    {
        this.repositoryManager = repositoryManager;
    }

    public RepositoryManager getRepositoryManager()
    {
        return repositoryManager;
    }

    public void setRepositoryManager(RepositoryManager repositoryManager)
    {
        this.repositoryManager = repositoryManager;
    }

    public boolean hasPermission(String uri, JpaUser user, JpaPermission permission)
    {
        return false;
    }

    public List<JpaPrincipalPermission> getAllPermissions()
    {
        EntityManager mgr = repositoryManager.getEntityManager();
        // Object(p) selects whole entities with no filter, so the list holds the principal
        // permissions of every project, the global one included.
        Query query = mgr.createQuery("select Object(p) from JpaPrincipalPermission as p");
        List<JpaPrincipalPermission> perms = query.getResultList();
        return perms;
    }

    public List<JpaPrincipalPermission> getServerPermissions()
    {
        // Global permissions sit on a project row named *GLOBAL*, so they come from the same name
        // lookup as any other project.
        return getProjectPermissions("*GLOBAL*");
    }

    public List<JpaPrincipalPermission> getProjectPermissions(String projectName)
    {
        EntityManager mgr = repositoryManager.getEntityManager();
        // The name must match exactly, case included, unlike ProjectManager.getProjectByName,
        // which compares upper-cased names.
        String oql = "select p from JpaPrincipalPermission as p where p.project.name = :name";
        Query query = mgr.createQuery(oql).setParameter("name", projectName);
        List<JpaPrincipalPermission> perms = query.getResultList();

        return perms;
    }

    public List<JpaPrincipalPermission> getProjectPermissions(int projectId)
    {
        String oql = "select p from JpaPrincipalPermission as p where p.project.projectId = :projectId";
        Query query = repositoryManager.getEntityManager().createQuery(oql).setParameter("projectId", projectId);
        return query.getResultList();
    }

    public List<JpaPrincipalPermission> getProjectPermissions(JpaProject project)
    {
        // Matches on the project association itself rather than on a name or numeric id.
        String oql = "select p from JpaPrincipalPermission as p where p.project = :project";
        Query query = repositoryManager.getEntityManager().createQuery(oql).setParameter("project", project);
        return query.getResultList();
    }

    public JpaPermission getPermissionByCode(char code)
    {
        String oql = "Select P from JpaPermission P where P.code = :code";
        Query query = repositoryManager.getEntityManager().createQuery(oql).setParameter("code", code);
        try
        {
            // getSingleResult throws NoResultException when no row has this code, which the catch
            // below handles.
            return (JpaPermission)query.getSingleResult();
        }
        catch(NoResultException ex)
        {
            // A missing code is logged and returned as null, so callers have to check the result
            // for null.
            Debug.jpa.print("No Permission object found for code ",code);
            return null;
        }
    }
}
