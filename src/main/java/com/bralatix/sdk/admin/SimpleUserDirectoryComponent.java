package com.bralatix.sdk.admin;

/**
 * Abstract implementation of {@link UserDirectoryComponent} which
 * eliminates the need for all subclasses to have to
 * implement get(Name|UserDirectory).
 *
 */
public abstract class SimpleUserDirectoryComponent  implements UserDirectoryComponent {
   protected final UserDirectory directory;
   protected final String name;

   /**
    * @param directory the directory to own this component
    * @param name optional name for this resource or null for default
    */
   public SimpleUserDirectoryComponent(UserDirectory directory, String name) {
      // A null name is allowed and makes getName fall back to getDefaultName.
      this.directory = directory;
      this.name = name;
   }

   /**
    * @return the name of this instance or else the default name if it lacks one
    */
   @Override
   public final String getName() {
      if (name == null) {
         return getDefaultName();
      }
      return name;
   }

   /**
    * @return the default name for this instance, used when no name was given.
    */
   protected abstract String getDefaultName();

   @Override
   public final UserDirectory getUserDirectory() {
      return directory;
   }

   @Override
   public final String toString() {
      // Uses the class name, not getName, so two components of the same class in one directory
      // print the same.
      return directory + ":" + getClass().getSimpleName();
   }
}
