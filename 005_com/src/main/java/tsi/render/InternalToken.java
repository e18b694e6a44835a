/*
 * Base for internal tokens: every property lookup gives null and the property name list is empty.
 */
package tsi.render;

public abstract class InternalToken extends ItemToken
{
	protected InternalToken() { }

	@Override
	public String getProperty(String name)
	{
		return null;
	}
	
	@Override
	public String[] getPropertyNames()
	{
		return new String[0];
	}
}
