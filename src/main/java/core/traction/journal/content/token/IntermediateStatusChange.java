/*
 * Records a publish, unpublish, lock, unlock, hide or show change against a target entry. The
 * constructor translates a numeric response entry type into a ReferenceTypeCode, and the parser
 * consumes it through processIntermediateStatusChange.
 */
package core.traction.journal.content.token;

import com.bralatix.sdk.ReferenceTypeCode;

import core.traction.journal.content.parser.Parser;
import core.traction.journal.content.parser.RawEntry;
import core.traction.journal.content.parser.RawItem;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class IntermediateStatusChange extends IntermediateToken {

	protected IntermediateTractionId target;
	protected ReferenceTypeCode type = ReferenceTypeCode.PUBLISHES;

	public IntermediateStatusChange(){
	}
	
	/**
	 * Only 25 to 30 are mapped; for example 27 gives LOCKS. Any other number, such as 31, keeps
	 * the field initializer PUBLISHES, the same result as 25. The no-argument constructor also
	 * yields PUBLISHES.
	 */
	public IntermediateStatusChange(int rsResponseEntryType, IntermediateTractionId target) {
		switch(rsResponseEntryType){
		case 25:
			type = ReferenceTypeCode.PUBLISHES;
			break;
		case 26:
			type = ReferenceTypeCode.UNPUBLISHES;
			break;
		case 27:
			type = ReferenceTypeCode.LOCKS;
			break;
		case 28:
			type = ReferenceTypeCode.UNLOCKS;
			break;
		case 29:
			type = ReferenceTypeCode.HIDES;
			break;
		case 30:
			type = ReferenceTypeCode.SHOWS;
		}
		this.target = target;
	}

	public void setTarget(IntermediateTractionId target){
		this.target = target;
	}
	public IntermediateTractionId getTarget(){
		return target;
	}
	public ReferenceTypeCode getTypeCode(){
		return type;
	}

	@Override
	public <E extends RawEntry, I extends RawItem> Token apply(Parser<E,I> parser, E rawEntry, I rawItem){
		return parser.processIntermediateStatusChange(this, rawEntry, rawItem);
	}
}
