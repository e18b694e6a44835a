/*
 * Holds a list of journal records as the JAXB root for reading and writing groups of records
 * through the shared codec. The list may be null: iteration, size and toString all handle that,
 * and add creates the list on first use.
 */
package core.traction.journal.record;

import com.bralatix.sdk.util.JAXBCodec;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Simple container for a list of records.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Records implements Iterable<JournalRecord> {
	
	/**
	 * The codec covers both the record package and the token package, so records carrying
	 * tokenized content can be read and written; no schema is given.
	 */
	public static final JAXBCodec<Records> xml = JAXBCodec.forPackagesAndSchema("core.traction.journal.record:core.traction.journal.content.token", null);

	private List<JournalRecord> list;

	public Records() {
		super();
	}
	
	/**
	 * Keeps the given list itself rather than a copy, so later changes by the caller show here and
	 * getList returns that same list.
	 */
	public Records(List<JournalRecord> list) {
		this.list = list;
	}

	public List<JournalRecord> getList() {
		return list;
	}
	
	@Override
	public Iterator<JournalRecord> iterator() {
		if(list == null) {
			return Collections.emptyIterator();
		}
		return list.iterator();
	}
	
	public void setList(List<JournalRecord> list) {
		this.list = list;
	}
	
	public void add(JournalRecord record) {
		if(list == null) {
			list = new ArrayList<JournalRecord>();
		}
		
		list.add(record);
	}

	@Override
	public String toString() {
		// Gives "null" when no list has been set.
		return String.valueOf(list);
	}

	public int size() {
		return list == null? 0 : list.size();
	}
}
