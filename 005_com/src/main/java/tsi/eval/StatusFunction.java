package tsi.eval;

import com.bralatix.sdk.Status;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.FilterEntryFormat;

import java.util.EnumSet;

/**
* Each instance of this class defines a "s(status_names)" leaf of the evaluation tree.
*/
public class StatusFunction extends Function
{
	/** The comma-delimited list of status names that are to be searched. */
	private String statelist = null;

	/** The set of statuses corresponding to the statuses specified in the statelist. */
	private EnumSet<Status> states = null;

	/*---------------	Constructor	-------------*/
	/**
	* Converts the status names into statuses.
	* @param statelist The "status_names" string that will be parsed into individual names.
	*/
	public StatusFunction(String statelist, Context c)
	{
		super(c);
		// Unrecognized names are dropped during conversion; only an input with no recognized name
		// at all is rejected.
		states = Status.statusNamesToStatuses(statelist);

		if(states.isEmpty())
		{
			throw new EvalSyntaxException("There are no recognized status name mnemonics in: " + statelist);
		}
		else
		{
			// The stored text is rebuilt from the parsed set rather than the raw input, so
			// printing shows normalized names and '*' for all statuses.
			this.statelist = getStateList();
		}
	}


	@Override
	public NodeType getType()
	{
		return Function.NodeType.STATUS;
	}


	/**
	 * @return The statuses list parameter to the "s(...)" function. If the list includes
	 * all statuses then '*' is returned.
	 */
	private String getStateList()
	{
		StringBuffer ret = null;
		// An empty complement means every status was selected, so the list collapses to '*'.
		if(EnumSet.complementOf(getStates()).isEmpty())
		{	ret = new StringBuffer("*");
		}
		else
		{	for(Status s : getStates())
			{	if(ret==null)
				{	ret = new StringBuffer();
				}
				else
				{	ret.append(',');
				}

				ret.append(s.getName());
			}
		}

		return ret.toString();
	}


	@Override
	/**
	 * {@inheritDoc}
	 */
	public boolean includesHiddenArticles()
	{
		return getStates()!=null && getStates().contains(Status.HIDDEN);
	}


	@Override
	public Matches eval(Operand o)
	{
		// Status leaves never decide a match during evaluation; they act only through
		// applyFilterFunctionsToFilter.
		return Matches.NOOP;
	}


	@Override
	public boolean applyFilterFunctionsToFilter(FilterEntryFormat filter, boolean not)
	{
		if(filter!=null)
		{	for(Status s : getStates())
			{
				if(!not)
				{	Debug.eval.println(" applyStatusFunctionsToFilter(): ", s);
					filter.setIncludeStatus(s.getCode());
				}
				else
				{	Debug.eval.println(" applyStatusFunctionsToFilter(): NOT ", s);
					// Under NOT each status is excluded rather than included, flipping the filter
					// instead of the match result.
					filter.setExcludeStatus(s.getCode());
				}
			}
		}

		// The constructor rejects an empty set, so this is always true for a constructed instance,
		// even when filter is null.
		return !states.isEmpty();
	}


	@Override
	public void printPreorder(StringBuffer result, Context prev)
	{
		boolean c = contextChange(result, prev);
		result.append("(s ");
		result.append(statelist);
		result.append(")");
		if(c) result.append(")");
	}


	@Override
	public void printInorder(StringBuffer result, Context prev)
	{
		boolean c = inorderContextChange(result, prev);
		result.append("s(");
		result.append(statelist);
		result.append(")");
		if(c) result.append(")");
	}


	@Override
	public void printDisplayText(StringBuffer result, Context prev)
	{
		boolean c = inorderContextChange(result, prev);
		result.append("status(");
		result.append(statelist);
		result.append(")");
		if(c) result.append(")");
	}


	@Override
	public SearchExpressionList getSearchExpressions(SearchExpressionList ret, Context prev)
	{
		// Status and type leaves share the same function bit, so the list cannot tell them apart.
		ret.addFunction(8192L);
		return ret;
	}


	@Override
	public void getNonLeafTokens(NonLeafTokenSet set, Context prev)
	{
		boolean c = inOrderContextChange(set.curToken, prev);
		set.curToken.append("s(");
		set.tokens.addElement(set.curToken.toString());
		set.curToken = new StringBuffer();
		set.curToken.append(")");
		if(c) set.curToken.append(")");
	}


	public EnumSet<Status> getStates()
	{    return states;
	}
}
