/*
 * Holds one node of the tree WbxmlParser builds: a text node with decoded text, or a tag node with
 * a tag code, an attribute Hashtable and an ordered child array. toString renders the subtree back
 * to markup through recursive calls, one node per output line.
 */
package dorlevo;

import java.util.Enumeration;
import java.util.Hashtable;

public final class WmlElement {
	Hashtable attributes;
	boolean hasAttributes, hasChildren;
	WmlElement[] children;
	int tagCode;
	// 1 = text node, 2 = tag node
	int nodeType;
	String text;
	
	/**
	 * The type argument overrides the default of 2 set just above, and a text node whose text is
	 * never assigned prints the placeholder "text".
	 */
	public WmlElement(int type) {
		attributes = new Hashtable();
		hasAttributes = false;
		hasChildren = false;
		children = null;
		tagCode = -1;
		nodeType = 2;
		text = "text";
		nodeType = type;
	}
	
	/**
	 * Grows the array by one slot per call, so children print in the order they were added.
	 */
	final void addChild(WmlElement node) {
		if(node == null) return;
		if(children == null) {
			children = new WmlElement[1];
			children[0] = node;
			return;
		} else {
			WmlElement[] grown = new WmlElement[children.length + 1];
			System.arraycopy(children, 0, grown, 0, children.length);
			grown[grown.length - 1] = node;
			children = grown;
		}
	}	
	
	final void putAttribute(String name, String value) {
		if(name == null || value == null) return;
		attributes.put(name, value);
	}
	
	public final String toString() {
		if(nodeType == 1) 
			return text + "\n";
		String result = "";
		result += "<";
		result += WmlTables.getTagName(tagCode);
		if(!hasAttributes && !hasChildren) {
			result += "/>\n";
			return result;
		}	
		if(hasAttributes) {			
			// Pairs come out in Hashtable key order, not insertion order, and each is followed by
			// a space.
			Enumeration enu = attributes.keys();
			while(enu.hasMoreElements()) {
				String key = (String)enu.nextElement();
				result += " ";
				result += key;
				result += "=";
				result += "\"";
				result += attributes.get(key);
				result += "\" ";
			}			
		}			
		if(hasChildren)
			result += ">\n";
		else
			result += "/>\n";		
		if(hasChildren) {
			for(int i = 0; i < children.length; i++)
				result += children[i].toString();			
			result += "</";
			result += WmlTables.getTagName(tagCode);
			result += ">\n";
		}
		return result;		
	}
}
