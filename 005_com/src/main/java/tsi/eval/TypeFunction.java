package tsi.eval;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.FilterEntryFormat;

/**
* Each instance of this class defines a "t(type_names)" leaf of the evaluation tree.
*/
public class TypeFunction extends Function
{
	/** The comma-delimited list of type names that are to be searched. There must be at least one type included. */
	private String typelist = null;

	/** An array of types  corresponding to the types specified in the typelist. */
	private int[] types = null;


	/*---------------	Constructor	-------------*/
	/**
	* Converts the type name string into the list of type values. At least one
	* recognized type must be included.
	* @param typelist The "type_names" string that will be parsed into individual names.
	*/
	public TypeFunction(String typelist, Context c)
	{
		super(c);
		// Unrecognized type names are dropped; only an input with no recognized type at all throws
		// below.
		types = Entry.TypeName.toTypes(typelist);

		if(types.length==0)
		{	throw new EvalSyntaxException("There are no recognized entry types in: " + typelist);
		}
		else
		{	this.typelist = getTypeList(types);
		}
	}


	@Override
	public NodeType getType()
	{
		return Function.NodeType.TYPE;
	}


	/**
	* @return the list of names associated with the converted types values; -1 is shown as '*'.
	*/
	private String getTypeList(int[] types)
	{
		StringBuilder ret = null;
		for(int i = 0; i< types.length; i++)
		{
			// Comma separation is added before every element except the first, e.g. types [1, -1]
			// print as "name,*".
			if(ret==null) ret = new StringBuilder();
			else ret.append(',');

			// -1 stands for all types, and the filter also uses it as the cleared value.
			if(types[i]==-1)
				ret.append('*');
			else
				ret.append(Entry.Type.toName(types[i]));
		}

		return ret.toString();
	}


	@Override
	public Matches eval(Operand o)
	{
		// Type leaves never decide a match during evaluation; they act only through the filter.
		return Matches.NOOP;
	}


	@Override
	public boolean applyFilterFunctionsToFilter(FilterEntryFormat filter, boolean not)
	{
		int sz = (getTypes()==null) ? 0: getTypes().length;

		if(filter!=null)
		{	for(int i=0; i<sz; i++)
			{
				if(!not)
				{	Debug.eval.println(" applyTypeFunctionsToFilter(): " + getTypes()[i]);
					filter.setIncludeType(getTypes()[i]);
					// Each include resets the exclude setting to -1, and the reverse below, so the
					// last type in the list sets the final include/exclude pair.
					filter.setExcludeType(-1);
				}
				else
				{	Debug.eval.println(" applyTypeFunctionsToFilter(): NOT " + getTypes()[i]);
					filter.setExcludeType(getTypes()[i]);
					filter.setIncludeType(-1);
				}
			}
		}

		// Reports whether any type was present, independent of whether a filter was supplied.
		return (0 < sz);
	}


	@Override
	public void printPreorder(StringBuffer result, Context prev)
	{
		boolean c = contextChange(result, prev);
		result.append("(t ");
		result.append(typelist);
		result.append(")");
		if(c) result.append(")");
	}


	@Override
	public void printInorder(StringBuffer result, Context prev)
	{
		boolean c = inorderContextChange(result, prev);
		result.append("t(");
		result.append(typelist);
		result.append(")");
		if(c) result.append(")");
	}


	@Override
	public void printDisplayText(StringBuffer result, Context prev)
	{
		boolean c = inorderContextChange(result, prev);
		result.append("type(");
		result.append(typelist);
		result.append(")");
		if(c) result.append(")");
	}


	@Override
	public SearchExpressionList getSearchExpressions(SearchExpressionList ret, Context prev)
	{
		// Uses the same bit as status leaves, so the list treats both as one kind.
		ret.addFunction(8192L);
		return ret;
	}


	@Override
	public void getNonLeafTokens(NonLeafTokenSet set, Context prev)
	{
		boolean c = inOrderContextChange(set.curToken, prev);
		set.curToken.append("t(");
		set.tokens.addElement(set.curToken.toString());
		set.curToken = new StringBuffer();
		set.curToken.append(")");
		if(c) set.curToken.append(")");
	}


	public int[] getTypes()
	{    return types;
	}
}
