/*
 * Holds a page-name operation as a project, a current name, a new name and an action. The parser
 * receives it through apply, which calls processIntermediatePageNameOperation. It has no behaviour
 * beyond carrying these four values.
 */
package core.traction.journal.content.token;

import com.bralatix.sdk.PageNameOperation;

import core.traction.journal.content.parser.Parser;
import core.traction.journal.content.parser.RawEntry;
import core.traction.journal.content.parser.RawItem;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class IntermediatePageNameOperation extends IntermediateToken {

	protected String project;
	protected String curname;
	protected String newname;
	protected PageNameOperation.PageNameAction action;

	/**
	 * With field access, JAXB needs a no-argument constructor; it leaves all four fields null.
	 */
	public IntermediatePageNameOperation(){
	}
	
	/**
	 * Values are stored as given with no checks, so any of them, including action, may be null.
	 */
	public IntermediatePageNameOperation(String project, String curname, String newname,
			PageNameOperation.PageNameAction action) {
		this.project = project;
		this.curname = curname;
		this.newname = newname;
		this.action = action;
	}

	public String getProject(){
		return project;
	}
	
	public String getCurName(){
		return curname;
	}
	
	public String getNewName(){
		return newname;
	}
	
	public PageNameOperation.PageNameAction getAction(){
		return action;
	}
	
	@Override
	public <E extends RawEntry, I extends RawItem> Token apply(Parser<E,I> parser, E rawEntry, I rawItem){
		return parser.processIntermediatePageNameOperation(this, rawEntry, rawItem);
	}

}
