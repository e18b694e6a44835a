/*
 * Links a target entry id to a label that names the kind of relationship. The parser resolves both
 * through processIntermediateRelationship.
 */
package core.traction.journal.content.token;

import core.traction.journal.content.parser.Parser;
import core.traction.journal.content.parser.RawEntry;
import core.traction.journal.content.parser.RawItem;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class IntermediateRelationship extends IntermediateToken {
	protected IntermediateTractionId target;
	protected IntermediateLabel type;

	public IntermediateRelationship(){
	}
	
	/**
	 * The parameters come type first, then target. Neither is checked, so either may be null.
	 */
	public IntermediateRelationship(IntermediateLabel type, IntermediateTractionId target) {
		this.type = type;
		this.target = target;
	}

	public void setTarget(IntermediateTractionId target){
		this.target = target;
	}
	public void setType(IntermediateLabel type){
		this.type = type;
	}
	public IntermediateTractionId getTarget(){
		return target;
	}
	public IntermediateLabel getType(){
		return type;
	}

	@Override
	public <E extends RawEntry, I extends RawItem> Token apply(Parser<E,I> parser, E rawEntry, I rawItem){
		return parser.processIntermediateRelationship(this, rawEntry, rawItem);
	}
}
