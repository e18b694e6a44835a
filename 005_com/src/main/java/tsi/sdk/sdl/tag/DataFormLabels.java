package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.iter.CollectionLabelIterator;
import com.bralatix.sdk.sdl.RetrievalTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.LabelsTag;
import com.bralatix.sdk.sdl.tag.VariableLocalGet;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.LabelName_;
import core.traction.sdk.VirtualLabel;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Makes virtual labels from the label names held in a variable.
 * 
 * See: core.traction.sdk.VirtualLabel
 */
@Deprecated
public final class DataFormLabels extends LabelsTag implements RetrievalTag
{	

	public DataFormLabels(Configuration config) {
		super(config);
	}
	@Override
    public final Object get(Scope scope, String name)
	{
	    return scope.getVariable(name); 
	}
	
	protected final LabelsTag.Labels getLabels(Scope scope)
	//Provides the labels for the Labels tag
	{
		try 
		{
		  LabelName[] parsedLabelNames = getParsedLabelNames(scope);
		  // A missing variable means no labels, and null is returned for that case too.
		  if (parsedLabelNames == null)
		    return null;
            return new LabelsTag.SimplestLabels(
                new CollectionLabelIterator(
                    getLabelInstancesFromLabelNames(parsedLabelNames, scope.getCurrentJournalRequest())));
		} 
		catch (UnrecognizedLabelException e) 
		{
			// A label spec that fails to parse is logged, and null is returned as with no labels.
			Debug.logWarning ( Debug.sdl, e, "Unable to parse label names" );
		}
		return null;
	}
	
	/**
	 * Note that a null string or string[], which is not uncommon, is viewed as no labels.  that means return null.
	 * @return null if retrieval of the label names fails
	 */
	private final LabelName[] getParsedLabelNames(Scope scope) throws UnrecognizedLabelException
	{
	  String rsLabelNamesSpec = getRsLabelNamesSpec(scope);
	  if (rsLabelNamesSpec == null)
	    return null;
	  return scope.getContext().getRapidSelector().parseLabelNames(rsLabelNamesSpec, scope.getCurrentJournalRequest().getProject());
	}

	private final String getRsLabelNamesSpec(Scope scope)
	{
	  // A String[] is joined with no separator but a Collection with spaces, so array parts must
	  // carry their own separators.
	  Object value = VariableLocalGet.retrieve(scope, this, "variable", "index"); 
      if (value == null)
        return null;	  
      else if (value instanceof String[])
        return FormUtil.join((String[])(String[])value, "");
      else if (value instanceof Collection)
        return FormUtil.join((Collection)value, " ");
      else
        return value.toString();	  
	}
	
	/**
	 * Assemble the label instances for the given label names and journal request.
	 * @param labelNames
	 * @return label instances
	 */
	private final Collection<? extends Label> getLabelInstancesFromLabelNames(LabelName[] labelNames, CJournalRequest jrequest)
	{
	  Collection<VirtualLabel> ret = new ArrayList<VirtualLabel>();
	  for (LabelName ln : labelNames)
	  {
	    // Converting from one kind of LabelName to another!
	    ret.add(new VirtualLabel((LabelName_)ln, jrequest));
	  }
	  return ret;
	}
}
