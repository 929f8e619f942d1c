/*
 * Holds static lookup tables for WML binary codes: tag names, attribute name and value-prefix
 * pairs, attribute value fragments, the single-byte codes the parser routes specially, and charset
 * names. The tables are filled once when the class loads and are only read afterwards. WbxmlParser
 * routes each byte with isKnownCode and hasContent and builds attribute text from the attribute
 * and value lookups. WmlElement uses getTagName when rendering.
 */
package dorlevo;

import java.util.Hashtable;

final class WmlTables {
	/**
	 * Single-byte codes the parser handles outside the tag and attribute tables. parse() sends a
	 * code to handleTokenData when hasContent() is true and drops it otherwise. Only 0x01 goes on to
	 * the tag or attribute handler.
	 */
	static final int[] knownCodes = {
	0x01,
	0x02,
	0x03,
	0x04,
	0x40,
	0x41,
	0x42,
	0x43,
	0x44,
	0x80,
	0x81,
	0x82,
	0x83,
	0x84,
	0xc0,
	0xc1,
	0xc2,
	0xc3,
	0xc4
	};
	
	/**
	 * Maps a tag code to its name. The code is the low six bits of a tag byte after createElement
	 * strips the attribute and child flags, so byte 0xE7 becomes code 0x27, "card".
	 */
	static Hashtable tagNames;	
	/**
	 * Maps an attribute-start code below 0x80 to a two-element array holding the attribute name
	 * and a fixed value prefix. The prefix is empty for codes that start a bare attribute. Codes
	 * overlap tagNames (0x1c is "a" as a tag but method=post here), and the parser's state decides
	 * which table a byte is looked up in.
	 */
	static Hashtable attrTable;
	/**
	 * Maps codes from 0x85 upward to string fragments that handleAttribute appends to the
	 * attribute value being assembled.
	 */
	static Hashtable valueTable;
	
	static {
		tagNames = new Hashtable();
		attrTable = new Hashtable();
		valueTable = new Hashtable();
		initTagNames();
		initAttrTable();
		initValueTable();
	}
	
	/**
	 * Code 0x3a has no entry, so getTagName returns null for it and the rendered tag reads "null".
	 */
	static final void initTagNames() {
		tagNames.put(new Integer(0x1c), "a");
		tagNames.put(new Integer(0x22), "anchor");
		tagNames.put(new Integer(0x23), "access");
		tagNames.put(new Integer(0x24), "b");
		tagNames.put(new Integer(0x25), "big");
		tagNames.put(new Integer(0x26), "br");
		tagNames.put(new Integer(0x27), "card");
		tagNames.put(new Integer(0x28), "do");
		tagNames.put(new Integer(0x29), "em");
		tagNames.put(new Integer(0x2a), "fieldset");
		tagNames.put(new Integer(0x2b), "go");
		tagNames.put(new Integer(0x2c), "head");
		tagNames.put(new Integer(0x2d), "i");
		tagNames.put(new Integer(0x2e), "img");
		tagNames.put(new Integer(0x2f), "input");
		tagNames.put(new Integer(0x30), "meta");
		tagNames.put(new Integer(0x31), "noop");
		tagNames.put(new Integer(0x20), "p");
		tagNames.put(new Integer(0x21), "postfield");
		tagNames.put(new Integer(0x1b), "pre");
		tagNames.put(new Integer(0x32), "prev");
		tagNames.put(new Integer(0x33), "onevent");
		tagNames.put(new Integer(0x34), "optgroup");
		tagNames.put(new Integer(0x35), "option");
		tagNames.put(new Integer(0x36), "refresh");
		tagNames.put(new Integer(0x37), "select");
		tagNames.put(new Integer(0x3e), "setvar");
		tagNames.put(new Integer(0x38), "small");
		tagNames.put(new Integer(0x39), "strong");
		tagNames.put(new Integer(0x1f), "table");
		tagNames.put(new Integer(0x1d), "td");	
		tagNames.put(new Integer(0x3b), "template");
		tagNames.put(new Integer(0x3c), "timer");
		tagNames.put(new Integer(0x1e), "tr");	
		tagNames.put(new Integer(0x3d), "u");
		tagNames.put(new Integer(0x3f), "wml");		
	}
	
	static final void initAttrTable() {
		attrTable.put(new Integer(0x05), new String[]{"accept-charset", ""});
		attrTable.put(new Integer(0x5e), new String[]{"accesskey", ""});
		attrTable.put(new Integer(0x52), new String[]{"align", ""});
		attrTable.put(new Integer(0x06), new String[]{"align", "bottom"});
		attrTable.put(new Integer(0x07), new String[]{"align", "center"});
		attrTable.put(new Integer(0x08), new String[]{"align", "left"});
		attrTable.put(new Integer(0x09), new String[]{"align", "middle"});
		attrTable.put(new Integer(0x0a), new String[]{"align", "right"});
		attrTable.put(new Integer(0x0b), new String[]{"align", "top"});
		attrTable.put(new Integer(0x0c), new String[]{"alt", ""});
		attrTable.put(new Integer(0x64), new String[]{"cache-control", "no-cache"});
		attrTable.put(new Integer(0x54), new String[]{"class", ""});
		attrTable.put(new Integer(0x53), new String[]{"columns", ""});
		attrTable.put(new Integer(0x0d), new String[]{"content", ""});
		// This prefix ends at "charset=", so the inline text that follows supplies the charset
		// name.
		attrTable.put(new Integer(0x5c), new String[]{"content", "application/vnd.wap.wmlc;charset="});		
		attrTable.put(new Integer(0x0f), new String[]{"domain", ""});
		attrTable.put(new Integer(0x10), new String[]{"emptyok", "false"});
		attrTable.put(new Integer(0x11), new String[]{"emptyok", "true"});
		attrTable.put(new Integer(0x5f), new String[]{"enctype", ""});
		attrTable.put(new Integer(0x60), new String[]{"enctype", "application/x-www-form-urlencoded"});
		attrTable.put(new Integer(0x61), new String[]{"enctype", "multipart/form-data"});
		attrTable.put(new Integer(0x0f), new String[]{"domain", ""});
		attrTable.put(new Integer(0x12), new String[]{"format", ""});
		attrTable.put(new Integer(0x56), new String[]{"forua", "false"});
		attrTable.put(new Integer(0x57), new String[]{"forua", "true"});
		attrTable.put(new Integer(0x13), new String[]{"height", ""});		
		attrTable.put(new Integer(0x4a), new String[]{"href", ""});
		attrTable.put(new Integer(0x4b), new String[]{"href", "http://"});
		attrTable.put(new Integer(0x4c), new String[]{"href", "https://"});
		attrTable.put(new Integer(0x14), new String[]{"hspace", ""});
		attrTable.put(new Integer(0x5a), new String[]{"http-equiv", ""});
		attrTable.put(new Integer(0x5b), new String[]{"http-equiv", "Content-Type"});
		attrTable.put(new Integer(0x5d), new String[]{"http-equiv", "Expires"});
		attrTable.put(new Integer(0x55), new String[]{"id", ""});		
		attrTable.put(new Integer(0x15), new String[]{"ivalue", ""});
		attrTable.put(new Integer(0x16), new String[]{"iname", ""});	
		attrTable.put(new Integer(0x18), new String[]{"label", ""});
		attrTable.put(new Integer(0x19), new String[]{"localsrc", ""});
		attrTable.put(new Integer(0x1a), new String[]{"maxlength", ""});
		attrTable.put(new Integer(0x1b), new String[]{"method", "get"});
		attrTable.put(new Integer(0x1c), new String[]{"method", "post"});
		attrTable.put(new Integer(0x1d), new String[]{"mode", "nowrap"});
		attrTable.put(new Integer(0x1e), new String[]{"mode", "wrap"});	
		attrTable.put(new Integer(0x1f), new String[]{"multiple", "false"});
		attrTable.put(new Integer(0x20), new String[]{"multiple", "true"});
		attrTable.put(new Integer(0x21), new String[]{"name", ""});	
		attrTable.put(new Integer(0x22), new String[]{"newcontext", "false"});
		attrTable.put(new Integer(0x23), new String[]{"newcontext", "true"});			
		attrTable.put(new Integer(0x25), new String[]{"onenterbackward", ""});
		attrTable.put(new Integer(0x26), new String[]{"onenterforward", ""});
		attrTable.put(new Integer(0x24), new String[]{"onpick", ""});
		attrTable.put(new Integer(0x27), new String[]{"ontimer", ""});
		attrTable.put(new Integer(0x28), new String[]{"optional", "false"});
		attrTable.put(new Integer(0x29), new String[]{"optional", "true"});
		attrTable.put(new Integer(0x2a), new String[]{"path", ""});
		
		attrTable.put(new Integer(0x2e), new String[]{"scheme", ""});
		attrTable.put(new Integer(0x2f), new String[]{"sendreferer", "false"});
		attrTable.put(new Integer(0x30), new String[]{"sendreferer", "true"});
		attrTable.put(new Integer(0x31), new String[]{"size", ""});
		attrTable.put(new Integer(0x32), new String[]{"src", ""});
		
		attrTable.put(new Integer(0x58), new String[]{"src", "http://"});
		attrTable.put(new Integer(0x59), new String[]{"src", "https://"});
		attrTable.put(new Integer(0x33), new String[]{"ordered", "true"});
		attrTable.put(new Integer(0x34), new String[]{"ordered", "false"});
		attrTable.put(new Integer(0x35), new String[]{"tabindex", ""});
		attrTable.put(new Integer(0x36), new String[]{"title", ""});
		attrTable.put(new Integer(0x37), new String[]{"type", ""});
		attrTable.put(new Integer(0x38), new String[]{"type", "accept"});
		attrTable.put(new Integer(0x39), new String[]{"type", "delete"});
		attrTable.put(new Integer(0x3a), new String[]{"type", "help"});
		attrTable.put(new Integer(0x3b), new String[]{"type", "password"});
		attrTable.put(new Integer(0x3c), new String[]{"type", "onpick"});
		attrTable.put(new Integer(0x3d), new String[]{"type", "onenterbackward"});
		attrTable.put(new Integer(0x3e), new String[]{"type", "onenterforward"});
		attrTable.put(new Integer(0x3f), new String[]{"type", "ontimer"});
		attrTable.put(new Integer(0x45), new String[]{"type", "options"});
		attrTable.put(new Integer(0x46), new String[]{"type", "prev"});
		attrTable.put(new Integer(0x47), new String[]{"type", "reset"});		
		attrTable.put(new Integer(0x48), new String[]{"type", "text"});
		attrTable.put(new Integer(0x49), new String[]{"type", "vnd."}); // vnd.xxx
		attrTable.put(new Integer(0x4d), new String[]{"value", ""});
		attrTable.put(new Integer(0x4e), new String[]{"vspace", ""});
		attrTable.put(new Integer(0x4f), new String[]{"width", ""});
		attrTable.put(new Integer(0x50), new String[]{"xml:lang", ""});
		attrTable.put(new Integer(0x62), new String[]{"xml:space", "preserve"});
		attrTable.put(new Integer(0x63), new String[]{"xml:space", "default"});		
	}
	
	/**
	 * Codes 0x92 and 0x9c have no entry, so getStringValue returns null for them.
	 */
	static final void initValueTable() {
		valueTable.put(new Integer(0x85), ".com/"); 
		valueTable.put(new Integer(0x86), ".edu/"); 
		valueTable.put(new Integer(0x87), ".net/");
		valueTable.put(new Integer(0x88), ".org/"); 
		valueTable.put(new Integer(0x89), "accept");
		valueTable.put(new Integer(0x8a), "bottom");
		valueTable.put(new Integer(0x8b), "clear");
		valueTable.put(new Integer(0x8c), "delete");
		valueTable.put(new Integer(0x8d), "help");		
		valueTable.put(new Integer(0x8e), "http://");
		valueTable.put(new Integer(0x8f), "http://www.");
		valueTable.put(new Integer(0x90), "https://");
		valueTable.put(new Integer(0x91), "https://www.");		
		valueTable.put(new Integer(0x93), "middle");
		valueTable.put(new Integer(0x94), "nowrap");
		valueTable.put(new Integer(0x96), "onenterbackward"); 
		valueTable.put(new Integer(0x97), "onenterforward"); 
		valueTable.put(new Integer(0x95), "onpick");
		valueTable.put(new Integer(0x98), "ontimer");
		valueTable.put(new Integer(0x99), "options");
		valueTable.put(new Integer(0x9a), "password");
		valueTable.put(new Integer(0x9b), "reset");		
		valueTable.put(new Integer(0x9d), "text");
		valueTable.put(new Integer(0x9e), "top");
		valueTable.put(new Integer(0x9f), "unknown");
		valueTable.put(new Integer(0xa0), "wrap");
		valueTable.put(new Integer(0xa1), "www.");		
	}	
	
	/**
	 * Returns entry[0] of the pair, or null when the code is absent.
	 */
	static final String getAttrName(int code) {
		Object obj = attrTable.get(new Integer(code));
		if(obj == null) return null;
		String[] entry = (String[])obj;
		return entry[0];
	}
	
	/**
	 * Returns the fixed prefix, which is empty for bare attributes, or null when the code is
	 * absent. handleAttribute turns that null into an empty prefix.
	 */
	static final String getAttrValue(int code) {
		Object obj = attrTable.get(new Integer(code));
		if(obj == null) return null;
		String[] entry = (String[])obj;		
		return entry[1];		
	}
	
	/**
	 * Returns null for any code outside valueTable, including every code below 0x85.
	 */
	static final String getStringValue(int code) {
		Object obj = valueTable.get(new Integer(code));
		if(obj == null) return null;
		return (String)obj;		
	}
	
	/**
	 * Does a linear scan over the 19 entries of knownCodes. parse sends a code outside the list to
	 * the tag or attribute handler.
	 */
	static final boolean isKnownCode(int code) {
		for(int i = 0; i < knownCodes.length; i++)
			if(code == knownCodes[i]) return true;
		return false;
	}
	
	// true for known codes whose following bytes are consumed as inline data
	static final boolean hasContent(int code) {
		// The switch is reached only for known codes. Among them it returns true for exactly
		// 0x02–0x04, 0x40–0x42, 0x80–0x83 and 0xc3, the codes whose data handleTokenData consumes.
		if(!isKnownCode(code)) return false;
		switch(code) {
			case 0x00:
			case 0x01:
			case 0x43:
			case 0x44:
			case 0x84:
			case 0xc0:
			case 0xc1: 
			case 0xc2: 
			case 0xc4: 
				return false;
			default: 
				return true;	
		}
	}
	
	/**
	 * Returns null for unmapped codes. WmlElement.toString concatenates the result, so a miss
	 * shows as "null".
	 */
	static final String getTagName(int code) {
		Object obj = tagNames.get(new Integer(code));
		if(obj == null) return null;
		return (String)obj;		
	}
	
	/**
	 * Code 0x3f7 also switches WbxmlParser to its own big-endian UTF-16 handling. On a null return
	 * the parser falls back to the microedition.encoding system property.
	 */
	static final String getCharsetName(int code) {
		switch(code) {
			case 0x3f7: return "UTF-16";
			case 0x6a: return "UTF-8";			
			case 0x71: return "GBK";			
			default: return null;
		}
	}
}
