package com.bralatix.sdk.admin;

/**
 * Provides <code>Permission</code> objects for a given permission character
 * or name.
 */
public interface PermissionFactory {
   /** Answers the Permission for the given name. */
   public Permission getPermission(String name);

   /** Answers the Permission for the given character. */
   public Permission getPermission(char c);

   /** Answers the Permissions for the given character list. */
   public Permission[] getPermissions(String chars);

   /**
    * Gets the list of all server-level permissions defined in the system.
    * @return A list of permission objects.
    */
   public Permission[]	getServerPermissions();

   /**
    * Gets the list of all project-level permissions defined in the system.
    * @return A list of permission objects.
    */
   public Permission[]	getProjectPermissions();

   /**
    * Gets all permissions defined in the system.
    * @return A list of permission objects.
    */
   public Permission[]	getAllPermissions();
}
