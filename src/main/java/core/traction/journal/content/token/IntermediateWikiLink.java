/*
 * A wiki link as a project and a page name, with optional properties kept as attributes. The
 * parser resolves it through processIntermediateWikiLink.
 */
package core.traction.journal.content.token;

import core.traction.journal.content.parser.Parser;
import core.traction.journal.content.parser.RawEntry;
import core.traction.journal.content.parser.RawItem;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.HashMap;
import java.util.Map;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class IntermediateWikiLink extends IntermediateToken {

	private String project;
	private String name;
	
	public IntermediateWikiLink(){
	}
	
	public IntermediateWikiLink(String project, String name, Map<String, String> properties){
		this.project = project;
		this.name = name;
		// setAttributes ignores a null map and stores an empty one as null.
		setAttributes(properties);
	}

	public String getProject(){
		return project;
	}
	
	@Override
	public String getName(){
		return name;
	}
	
	/**
	 * Unlike the inherited getter, this returns an empty map instead of null when there are no
	 * attributes. It is always a copy.
	 */
	@Override
	public Map<String, String> getAttributes(){
		return attributes == null ? new HashMap<String, String>() : new HashMap<String, String>(attributes);
	}
	
	@Override
	public <E extends RawEntry, I extends RawItem> Token apply(Parser<E,I> parser, E rawEntry, I rawItem){
		return parser.processIntermediateWikiLink(this, rawEntry, rawItem);
	}
}
