package com.bralatix.gwt.traction.client;

/**
 * Plain data holder sent to the client; fields are public for GWT-RPC serialization.
 */
public class Principal
	implements ViewContent
{

	/**
	 * Empty constructor required for GWT-RPC serializable classes.
	 */
	public Principal() { }

	public Principal(
		String encoding,
		String displayName,
		boolean isGroup,
		String id)
	{
		this.encoding = encoding;
		this.displayName = displayName;
		this.isGroup = isGroup;
		this.id = id;
	}

	public String getEncoding() {
		return encoding;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @return true if this principal represents a group.
	 */
	public boolean isGroup() {
		return isGroup;
	}

	/**
	 * @return true if this principal has not been marked as inactive.
	 */
	public boolean isActive() {
		return isActive;
	}

	/**
	 * @return identifier for this principal.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Marks this {@link Principal} as active or inactive.
	 */
	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public String encoding;
	public String displayName;
	public boolean isGroup;
	/**
	 * New principals are active unless setActive(false) is called.
	 */
	public boolean isActive = true;
	public String id;
	public User user;
	public int groupMemberCount;

}
