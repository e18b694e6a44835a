/*
 * A label parsed from the journal as project, type and value, waiting to be resolved by the parser
 * through apply. It carries a numeric id that setId fills in later, a flag for newly added labels,
 * and an optional object id. toString prints it in a compact "::project:typevalue" form.
 */
package core.traction.journal.content.token;

import core.traction.journal.content.parser.Parser;
import core.traction.journal.content.parser.RawEntry;
import core.traction.journal.content.parser.RawItem;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import tsi.rs.RsProjectTypeValue;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class IntermediateLabel extends IntermediateToken {
	
	protected String objectId = null;
	protected long catid;
	protected String project;
	protected String type;
	protected String value;
	protected boolean isNew;
	
	public IntermediateLabel(){
	}
	
	/**
	 * catid starts at -1, which toString treats as "no id yet".
	 */
	public IntermediateLabel(RsProjectTypeValue ptv){
		project = ptv.projectName;
		type = ptv.getEffectiveTypeName();
		value = ptv.value;
		// action 101 marks a newly added label
		isNew = ptv.action == 101;
		catid = -1;
	}
	
	public String getValue(){
		return value;
	}
	
	public String getType(){
		return type;
	}
	
	public String getProject(){
		return project;
	}
	
	public boolean isNewLabel(){
		return isNew;
	}
	
	public void setId(long catid){
		this.catid = catid;
	}
	
	public long getId(){
		return catid;
	}
	
	public String getObjectId() {
		return objectId;
	}
	
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}
	
	/**
	 * Type and value are joined with no separator. With isNew true, project "docs", type "topic",
	 * value "x" and catid 7, the result is "+::docs:topicx; id=7".
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
		if(isNew) sb.append('+');
		sb.append("::");
		sb.append(project);
		sb.append(':');
		sb.append(type);
		sb.append(value);
		// Only -1 hides the id. An instance from the no-argument constructor has catid 0 and so
		// prints "; id=0".
		if(catid != -1){
			sb.append("; id=");
			sb.append(catid);
		}
		return sb.toString();
	}

	@Override
	public <E extends RawEntry, I extends RawItem> Token apply(Parser<E,I> parser, E rawEntry, I rawItem){
		return parser.processIntermediateLabel(this, rawEntry, rawItem);
	}
}
