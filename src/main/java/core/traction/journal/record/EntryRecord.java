/*
 * Abstract JAXB-mapped base for entry records. It holds the entry's traction id, raw content,
 * tokenized form, published, hidden and erased flags, and a string property map. With field
 * access, these public fields are what JAXB reads and writes.
 */
package core.traction.journal.record;

import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.journal.content.token.Token;
import core.traction.journal.content.token.TokenizedItemList;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.HashMap;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class EntryRecord extends JournalRecord {
	public TractionIdField tractionId;
	
	public String content;
	public TokenizedItemList tokenizedItemList;
	public ArrayList<Token> operationTokens;

	public boolean published;
	public boolean hidden;
	public boolean erased;
	
	/**
	 * Left null unless set; getPropsAsGetPutProperty passes it as is to
	 * SimpleProperties.asGetPutProperty.
	 */
	public HashMap<String, String> props;
	public boolean richText;
	
	@Override public String toString() {
		return this.recordTypeAndIdToString() + " " + this.basicRecordToString();
	}
	protected final String recordTypeAndIdToString() {
		// Forms "<record type>: <tractionId>", with the id rendered through its own toString.
		return this.recordTypeToString() + ": " + this.tractionId;
	}
	
	public final GetPutProperty getPropsAsGetPutProperty() {
		return SimpleProperties.asGetPutProperty(props);
	}
}
