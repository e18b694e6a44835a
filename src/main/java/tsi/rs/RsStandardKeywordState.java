/*
 * Keyword state that, when processed, sets the URL handler and then sets each axis[i] parameter to
 * value[i], consuming one token.
 */
package tsi.rs;

public class RsStandardKeywordState extends RsKeywordState {
	public String	handler;
	public String[]	axis;
	public String[]	value;
	public String	name;

	
	public RsStandardKeywordState(String handler,String[] axis,String[] value,String name)
	{
		super();
		this.handler	= handler;
		this.axis		= axis;
		this.value		= value;
		this.name		= name;
	}

	
	public String toString()
	{
		return name;
	}

	
	public int process(RsLookup lookup,int tokenNum)
	{
		lookup.url.setHandler(handler);

		if (axis!=null) {
			int sz=axis.length;
			// value must have at least as many elements as axis, since it is indexed in step with
			// axis.
			for (int i=0; i<sz; i++) {
                lookup.mods.setParam(axis[i],value[i]);
			}
		}

        return 1;
	}

}
