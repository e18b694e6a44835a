/*
 * Maps string keys to objects through two parallel vectors that share each index; getItem returns
 * the item at the first matching key.
 */
package tsi.pump;

import java.util.Vector;

public class InflatedObjectTable {

	Vector<String> keys = new Vector<String>();
	Vector<Object> items = new Vector<Object>();
	int keysource;

	public Object getItem(String key) {
		int i = keys.indexOf(key);
		if (i == -1)
			return null;
		else
			return items.elementAt(i);
	}
	/**
	 * Duplicate keys are appended rather than replaced, so lookups only ever see the first entry.
	 */
	public void storeItem(String key, Object item) {
		keys.addElement(key);
		items.addElement(item);
	}
	public boolean removeItem(String key) {
		int i = keys.indexOf(key);
		if (i == -1)
			return false;
		else {
			items.setElementAt(null, i);
			// special - leave the hole in keys so it doesn't reuse
			// old eliminated keys
			return true;
		}
	}
	/**
	 * The counter starts at 0, so successive calls return "0", "1", "2".
	 */
	public String getNextKey() {
		return String.valueOf(keysource++);
	}
	
}
