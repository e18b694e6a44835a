/*
 * Base for render tokens that expose no properties: every lookup yields null and the name set is
 * empty.
 */
package tsi.render;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public abstract class InternalToken extends ItemToken
{
	protected InternalToken() { }

	@Override
	public String getProperty(String name) { return null; }
	@Override
	public Set<String> getPropertyNames() { return ImmutableSet.of(); }
}
