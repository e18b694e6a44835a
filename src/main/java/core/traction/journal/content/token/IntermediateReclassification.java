/*
 * Describes labels to add to and remove from a target entry, and whether the change covers all
 * items. The parser applies it through processIntermediateReclassification.
 */
package core.traction.journal.content.token;

import core.traction.journal.content.parser.Parser;
import core.traction.journal.content.parser.RawEntry;
import core.traction.journal.content.parser.RawItem;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class IntermediateReclassification extends IntermediateToken {

	protected IntermediateTractionId target;
	protected java.util.ArrayList<IntermediateLabel> adds;
	protected java.util.ArrayList<IntermediateLabel> rems;
	protected boolean allItems;

	public IntermediateReclassification(){
	}
	
	/**
	 * Both lists are copied, so later changes to the caller's lists do not reach this token. A
	 * null list stays null, so getAdds and getRemoves may return null.
	 */
	public IntermediateReclassification(IntermediateTractionId target, List<IntermediateLabel> adds,
			List<IntermediateLabel> rems, boolean allItems) {
		this.target = target;
		this.adds = adds == null ? null : new java.util.ArrayList<IntermediateLabel>(adds);
		this.rems = rems == null ? null : new java.util.ArrayList<IntermediateLabel>(rems);
		this.allItems = allItems;
	}

	public void setTarget(IntermediateTractionId target){
		this.target = target;
	}
	public IntermediateTractionId getTarget(){
		return target;
	}
	/**
	 * The internal list itself is returned, not a copy. Changing it changes this token.
	 */
	public List<IntermediateLabel> getAdds(){
		return adds;
	}
	public List<IntermediateLabel> getRemoves(){
		return rems;
	}
	public boolean appliesToAllItems(){
		return allItems;
	}
	
	@Override
	public <E extends RawEntry, I extends RawItem> Token apply(Parser<E,I> parser, E rawEntry, I rawItem){
		return parser.processIntermediateReclassification(this, rawEntry, rawItem);
	}

}
