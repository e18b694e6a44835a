package com.bralatix.sdk.admin;

/**
 * Interface UserDirectoryComponent.
 *
 */
public interface UserDirectoryComponent {
   /**
    * @return user directory containing this component.
    */
   public UserDirectory getUserDirectory();
   
   /**
    * @return name identifying this instance of the component.
    */
   public String getName();
}
