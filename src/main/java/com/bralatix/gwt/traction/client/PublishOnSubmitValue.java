package com.bralatix.gwt.traction.client;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Data structure representing the current state of the publish status checkbox field.
 */
public class PublishOnSubmitValue implements ViewContent {

    /**
     * Enumeration values represent possible states for the publish on submit flag. Several
     * of these configurations are intrinsically locked.
     */
	public enum Setting implements IsSerializable
    {
        /**
         * The first four settings are locked and cannot be changed by the user; the two editable
         * ones only give a default.
         */
        UNMODERATED(true)
      , IGNORE_MODERATION(true)
      , LOCKED_DRAFT(true)
      , LOCKED_PUBLISHED(true)
      , EDITABLE_DEFAULT_DRAFT(false)
      , EDITABLE_DEFAULT_PUBLISHED(false)
      ;

        private final boolean locked;

        /**
         * @return true if this setting may not be altered by the user.
         */
        public final boolean isLocked() {
            return locked;
        }

        private Setting(final boolean locked) {
            this.locked = locked;
        }
    }

	/**
	 * Whether the post is published on submit.
	 */
      public boolean publishOnSubmit;

      public Setting setting;

    /**
    * Flag indicating that a user has modified the setting.
    */
    public boolean isUserModified;

    /**
     * Explains the lock to the user; meaningful when the setting is locked.
     */
    public String lockedReason;

	/**
	 * Empty constructor required for GWT-RPC serializable classes.
	 */
	public PublishOnSubmitValue() {}

    /**
     * Publish on Submit Value definition
     * @param publishOnSubmit State of the check box
     * @param isUserModified True if user has explicitly set the value
     *                       False if this is a state the user is commonly
     *                       unaware of.
     * @param option         the setting
     * @param lockedReason   reason the setting is locked
     */
    public PublishOnSubmitValue(
                final boolean publishOnSubmit
              , final boolean isUserModified
              , final Setting option
			  , final String lockedReason)
    {
        this.publishOnSubmit = publishOnSubmit;
        this.isUserModified = isUserModified;
        this.setting = option;
		this.lockedReason = lockedReason;
    }

}
