package welvavia.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A <code>Document</code> keeps a map of entries that belong together. The entries are key-value pairs, they can be added, modified and
 * removed. Additionally objects can be attached to the instance by <code>setUserData</code>. That offers micro-storage facility for other
 * purposes. Document modification can be tracked via <code>isModified()</code>.
 * 
 * The map can contain <code>null</code> values and the instance can additionally keep track of line numbers for a concrete key.
 */
public class Document {

	/** key/value pairs read from resource source */
	Map<String, String> fResources = null;
	/** optional map telling us the line where a key was found as entry */
	Map<String, Integer> fLineNumbers = null;
	/** map to store user data with the instance */
	Map<String, Object> fUserData = new HashMap<String, Object>();
	/** counter for tracking the number of modification */
	int fModified = 0;
	
	/**
	 * Create a document partly initialized by the arguments.
	 * 
	 * @param aKeyValues {@link Map} that is used internally to implement this class, changes to the instance are kept by the instance
	 * @param aLineNumbers optional map telling for which key the line number where it occured
	 */
	public Document(Map<String, String> aKeyValues, Map<String, Integer> aLineNumbers) {
		// The map is stored, not copied, so put and remove change the caller's map too. It must
		// not be null, because hasKey, put, remove and getNoEntries use it directly.
		fResources = aKeyValues;
		// May be null. getLineNumber then returns -1 for every key.
		fLineNumbers = aLineNumbers;
	}
	
	/**
	 * Returns the line number where the entry associated with <code>aKey</code> is to be found.
	 * 
	 * @param aKey key for entry
	 * @return line number where key occurs; -1 is returned when key is not found or line numbers were not supplied
	 */
	public int getLineNumber(String aKey) {
		if (fLineNumbers == null)
			return -1;
		
		Integer value = fLineNumbers.get(aKey);
		if (value == null)
			return -1;
		
		return value;
	}
	
	/**
	 * Attach an object to the instance
	 * @param aIdentifier string identifier of object
	 * @param aContent	the object to attach
	 */
	public void setUserData(String aIdentifier, Object aContent) {
		fUserData.put(aIdentifier, aContent);
	}
	
	/**
	 * Returns the attached object of the supplied identifier <code>aName</code>
	 * @param aName string identifier of object
	 * @return	the previously attached object object or <code>null</code> when unknown
	 */
	public Object getUserData(String aName) {
		return fUserData.get(aName);
	}
	
	/**
	 * Returns the underlying map. It's not a copy but the map used in the instance. Use with care.
	 * 
	 * @return the underlying map
	 */
	public Map<String, String> getMap() {
		return fResources;
	}
	
	/**
	 * Check if key exists.
	 * 
	 * @param aKey key
	 * @return <code>true</code> if instance contains key
	 */
	public boolean hasKey(String aKey) {
		return fResources.containsKey(aKey);
	}
	
	/**
	 * Add value for key.
	 * 
	 * @param aKey key of entry
	 * @param aValue value to add
	 */
	public void put(String aKey, String aValue) {
		// Map.put returns the previous value. Both "absent" and "mapped to null" give null here,
		// so the two cases are counted the same way.
		String preValue = fResources.put(aKey, aValue);
		
		// handle add/remove/(n)replace case for modified counter
		if (preValue != null)
			// a former value was removed or replaced -> thats a modification
			fModified += (preValue.equals(aValue)) ? 0 : 1;
		else if (aValue != null) {
			// a new value was added or a null value was replaced -> thats a modification
			fModified += (aValue.equals(preValue)) ? 0 : 1;
		}
		// else: a null value was replaced by a null value -> no modification
	}
	
	/**
	 * Remove key/value pair from document identified by given key.
	 * 
	 * @param aKey key used for removal
	 */
	public void remove(String aKey) {
		// Only a present key counts. This includes a key mapped to null. Removing an unknown key
		// leaves the counter unchanged.
		if (!hasKey(aKey))
			return;
		
		fResources.remove(aKey);
		fModified++;
	}
	
	/**
	 * Return number of entries in document
	 * 
	 * @return number of keys
	 */
	public int getNoEntries() {
		return fResources.size();
	}
	
	public boolean isModified() {
		// This is a counter, not a comparison with the original state. Changing "a" to "y" and
		// back to "x" counts two and stays modified until setUnmodified.
		return fModified > 0;
	}
	
	/**
	 * Clear modification counter.
	 */
	public void setUnmodified() {
		fModified = 0;
	}
}
