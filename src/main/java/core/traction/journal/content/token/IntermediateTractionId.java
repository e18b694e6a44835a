/*
 * Holds the project, entry, id, section id and type of an RsProjectEntryID as plain fields so a
 * token can carry them. Unset values default to entry -1, id -1, an empty section id and type 1.
 */
package core.traction.journal.content.token;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import tsi.rs.RsProjectEntryID;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class IntermediateTractionId extends IntermediateToken  {
	
	private String project;
	private int entry = -1;
	private int id = -1;
	private String sectionid = "";
	private int type = 1;

	public IntermediateTractionId(){
	}
	
	public IntermediateTractionId(RsProjectEntryID pei){
		this.project = pei.projectName;
		this.entry = pei.entry;
		this.id = pei.id;
		this.sectionid = pei.sectionid;
		this.type = pei.type;
	}
	
	/**
	 * Each call builds a new RsProjectEntryID, so changing the returned object does not affect
	 * this token.
	 */
	public RsProjectEntryID getRsProjectEntryID(){
		RsProjectEntryID ret = new RsProjectEntryID();
		ret.projectName = project;
		ret.entry = entry;
		ret.id = id;
		ret.sectionid = sectionid;
		ret.type = type;
		return ret;
	}
	
	@Override
	public String toString(){
		return "{ pei="+getRsProjectEntryID()+" }";
	}

}
