package dorlevo;

import java.io.ByteArrayOutputStream;
import java.util.Stack;

/**
 * parse() does not reset the fields, so each instance parses one document.
 */
public final class WbxmlParser {	
	private Stack elementStack;
	// 1 = reading tags, 2 = reading attributes
	private int state;
	private ByteArrayOutputStream textBuffer, tmpBuffer;
	private int pendingToken, attrCode, charsetCode, opaqueLeft, heldByte;	
    private byte[] stringTable;
    private String charset;
	WmlElement root;	
	
	
	public WbxmlParser() {
		elementStack = new Stack();
		state = 1;
		textBuffer = new ByteArrayOutputStream();
		tmpBuffer = new ByteArrayOutputStream();
		pendingToken = -1;
		attrCode = -1;
		charsetCode = -1;
		opaqueLeft = -1;
		heldByte = -1;
		stringTable = null;
		charset = null;
		root = null;
	}
	
	public final String parse(byte[] wbxml) throws Exception {
		if(wbxml == null || wbxml.length == 0) return null;
		// Header order: byte 0 is skipped, then the integer starting at index 1, then the charset,
		// then the string table. Each step starts where the previous one ended.
		int idx = skipMultiByteInt(wbxml, 1);
		idx = readCharset(wbxml, idx);
		idx = readStringTable(wbxml, idx);		
		for(int i = idx; i < wbxml.length; i++) {
			// Java bytes are signed; adding 256 maps, for example, -1 back to 0xFF so the value
			// matches the table keys.
			int code = wbxml[i];
			if(code < 0) code += 256;
			// While a token is collecting its data, every byte goes to handleTokenData until
			// pendingToken is cleared.
			if(pendingToken != -1) {
				handleTokenData(code);				
				continue;
			}		
			if(WmlTables.hasContent(code)) {
				pendingToken = code;
				continue;
			}
			// Other known codes without data are dropped. 0x01 passes on because it closes an
			// element or an attribute list.
			if(WmlTables.isKnownCode(code) && code != 0x01) continue;
			switch(state) {
				case 1: handleTag(code); break;
				case 2: handleAttribute(code); break;
			}
		}
		if(root == null) return null;
		return root.toString();	
	}	
		
	private void handleTokenData(int code) throws Exception {
		// 0x02 and 0x04 read a multi-byte integer and discard it. 0x80–0x83 read one as a
		// string-table offset. 0x03 and 0x40–0x42 read bytes up to the null (0x00, or 0x00 0x00 in
		// UTF-16). 0xC3 reads a multi-byte length and discards that many bytes of data.
		switch(pendingToken) {
			case 0x02:
				if(isTerminalByte(code)) {
					pendingToken = -1;
					return;
				}
				break;
			case 0x04: 
				if(isTerminalByte(code)) {
					pendingToken = -1;
					return;
				}
				break;			
			case 0x03:
				if(addStringByte(textBuffer, code)) pendingToken = -1;
				return;							
			case 0x80:
			case 0x81:
			case 0x82:
				tmpBuffer.write(code);
				if(!isTerminalByte(code)) return;				
				int offset = readMultiByteInt(tmpBuffer.toByteArray());				
				byte[] name = getStringAt(offset);
				textBuffer.write(encodeText("$("));
				textBuffer.write(name == null ? encodeText("null") : name);
				textBuffer.write(encodeText(")"));
				tmpBuffer.reset();
				pendingToken = -1;
				return;			
			case 0x83:
				tmpBuffer.write(code);
				if(!isTerminalByte(code)) return;
				offset = readMultiByteInt(tmpBuffer.toByteArray());
				name = getStringAt(offset);		
				if(name != null) textBuffer.write(name);			
				tmpBuffer.reset();
				pendingToken = -1;
				return;
			case 0x40: 
			case 0x41:
			case 0x42:
				// The name gathers in tmpBuffer. At the terminator it is added as $(...) after the
				// text buffered before this token.
				if(addStringByte(tmpBuffer, code)) {
					textBuffer.write(encodeText("$("));
					textBuffer.write(tmpBuffer.toByteArray());
					textBuffer.write(encodeText(")"));
					tmpBuffer.reset();
					pendingToken = -1;
				}
				return;
			case 0xc3:
				if(opaqueLeft == -1) {
					tmpBuffer.write(code);
					if(!isTerminalByte(code)) return;
					opaqueLeft = readMultiByteInt(tmpBuffer.toByteArray());
					tmpBuffer.reset();
				} else opaqueLeft--;
				if(opaqueLeft == 0) {
					opaqueLeft = -1;
					pendingToken = -1;
				}
				return;
		}
	}	
	
	private void handleTag(int code) throws Exception {
		
		// 0x01 closes the top element. Buffered text is attached first so it lands inside that
		// element. An 0x01 with an empty stack is ignored.
		if(code == 0x01) {
			if(elementStack.size() == 0) return;
			WmlElement curElem = (WmlElement)elementStack.peek();
			if(textBuffer.size() > 0) {
				WmlElement text = new WmlElement(1);
				text.text = decodeText();
				curElem.addChild(text);
				textBuffer.reset();
			}
			elementStack.pop();
			return;
		}
		WmlElement newElem = createElement(code);
			
		// Pending text belongs to the parent and comes before the new element, so it is flushed
		// before addChild.
		if(elementStack.size() > 0) {		
			WmlElement curElem = (WmlElement)elementStack.peek();
			if(textBuffer.size() > 0) {
				WmlElement text = new WmlElement(1);
				text.text = decodeText();
				curElem.addChild(text);
				textBuffer.reset();
			}
			curElem.addChild(newElem);		
		} else root = newElem;	
		
		if(newElem.hasAttributes) state = 2;		
		// Elements with attributes but no content are pushed too, so handleAttribute can reach
		// them. They are popped again when their attribute list ends.
		if(newElem.hasAttributes || newElem.hasChildren) elementStack.addElement(newElem);
	}	
	
	private void handleAttribute(int code) throws Exception {
		String attrName, attrValue;
		// Value bytes above 0x80 that arrive before any attribute start are ignored.
		if(attrCode == -1 && code > 0x80) return;
		if(elementStack.size() <= 0) return;
		WmlElement current = (WmlElement)elementStack.peek();
		if(code == 0x01) {
			attrName = WmlTables.getAttrName(attrCode);
			if((attrValue = WmlTables.getAttrValue(attrCode)) == null) attrValue = "";
			attrValue += decodeText();
			// An attribute missing from the table is dropped, but the list still ends here.
			if(attrName != null) current.putAttribute(attrName, attrValue);		
			state = 1;
			attrCode = -1;
			textBuffer.reset();
			if(!current.hasChildren) elementStack.pop();
			return;
		}
		// Codes below 0x80 start a new attribute, so the attribute being built is stored first.
		if(code < 0x80) {
			if(attrCode != -1) {
			attrName = WmlTables.getAttrName(attrCode);
				if((attrValue = WmlTables.getAttrValue(attrCode)) == null) attrValue = "";
				attrValue += decodeText();
				if(attrName != null) current.putAttribute(attrName, attrValue);
			}		
			attrCode = code;
			textBuffer.reset(); 	
			return;
		} else {
			String str = WmlTables.getStringValue(code);
			textBuffer.write(encodeText(str));
		}
	}	
	
	static final WmlElement createElement(int code) {
		WmlElement result = new WmlElement(2);	
		// Bit 7 means the tag has attributes, bit 6 means it has content, and the low six bits
		// give the tag. So 0xE7 is card with both.
		result.hasAttributes = ((code >> 7) & 1) == 1;		
		result.hasChildren = ((code >> 6) & 1) == 1;		
		result.tagCode = code & 0x3F;		
		return result;
	}	
	
	private byte[] getStringAt(int offset) {
		// Reads from the offset up to the next null or the table end; the bytes stay in the
		// document's charset for decodeText. Returns null when there is no table or the offset is
		// outside it.
		if(stringTable == null || offset >= stringTable.length || offset < 0) return null;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int i = offset;
		while(i < stringTable.length) {
			if(!addStringByte(buffer, stringTable[i] & 0xff)) {
				i++;
			} else break;
		}
		// A UTF-16 table that ends inside a pair leaves that pair's first byte held.
		heldByte = -1;
		return buffer.toByteArray();
	}
	
	/**
	 * Adds one byte of a string to out and returns true at the string's null, which is not added.
	 * In UTF-16 the null is the pair 0x00 0x00, so the first byte of each pair waits in heldByte.
	 */
	private boolean addStringByte(ByteArrayOutputStream out, int code) {
		if(charsetCode != 0x3F7) {
			if(code == 0x00) return true;
			out.write(code);
			return false;
		}
		if(heldByte == -1) {
			heldByte = code;
			return false;
		}
		int first = heldByte;
		heldByte = -1;
		if(first == 0x00 && code == 0x00) return true;
		out.write(first);
		out.write(code);
		return false;
	}
	
	/**
	 * A clear high bit ends a multi-byte integer. This also works on a sign-extended byte: a
	 * negative byte shifts to -1, whose low bit is 1.
	 */
	static final boolean isTerminalByte(int b) {		
		if(((b >> 7) & 0x01) == 0) return true;
		else return false;
	}
	
	/**
	 * Uses seven bits per byte, most significant first: 0x81 0x20 gives (1 << 7) | 0x20 = 160.
	 * Empty input gives -1.
	 */
	static final int readMultiByteInt(byte[] data) {
		if(data == null || data.length == 0) return -1;
		int result = 0;		
		for(int i = 0; i < data.length; i++) {
			result = (result << 7) | (data[i] & 0x7f);			
			if(isTerminalByte(data[i])) break;
		}
		return result;
	}
	
	/**
	 * Throws ArrayIndexOutOfBoundsException if no terminal byte appears before the end of data.
	 */
	private int skipMultiByteInt(byte[] data, int idx) {
		int i = idx;
		byte b;
		while(true) {
			b = data[i]; tmpBuffer.write(b); i++;
			if(isTerminalByte(b)) break;
		}
		tmpBuffer.reset();
		return i;
	}
	
	private int readCharset(byte[] data, int idx) {
		int i = idx;
		byte b;
		while(true) {
			b = data[i]; tmpBuffer.write(b); i++;
			if(isTerminalByte(b)) break;
		}
		charsetCode = readMultiByteInt(tmpBuffer.toByteArray());
		tmpBuffer.reset();
		charset = WmlTables.getCharsetName(charsetCode);
		// If this is still null or unsupported, decodeText falls back to the platform default
		// charset.
		if(charset == null) charset = System.getProperty("microedition.encoding");
		return i;
	}	
	
    private int readStringTable(byte[] data, int idx) {		
		int i = idx;
		byte b;
		while(true) {
			b = data[i]; tmpBuffer.write(b); i++;
			if(isTerminalByte(b)) break;
		}
		int dataLen = readMultiByteInt(tmpBuffer.toByteArray());
		tmpBuffer.reset();
		// The length is checked against the bytes left after the length field. A length of 0
		// leaves stringTable null, so every offset lookup returns null.
		if(dataLen < 0 || dataLen > data.length - i)
			throw new IllegalArgumentException("string table length exceeds data");
		if(dataLen != 0) {
			stringTable = new byte[dataLen];
			System.arraycopy(data, i, stringTable, 0, stringTable.length);			
		}
		i += dataLen;
		return i;
	}
	
	private String decodeText() {
		byte[] bytes = textBuffer.toByteArray();
		try {
			// For 1015 (UTF-16), the bytes are converted by Utf16Converter and decoded as UTF-8
			// rather than passed by charset name.
			if(charsetCode == 0x3F7) {
				bytes = Utf16Converter.utf16ToUtf8(bytes);
				return new String(bytes, "UTF-8");
			}
			return new String(bytes, charset);
		} catch(Exception ex) {
			return new String(bytes);
		}
	}
	
	/**
	 * The reverse of decodeText, so that a string joins the buffered bytes in the document's
	 * charset. UTF-16 is written big-endian by hand, the order Utf16Converter reads.
	 */
	private byte[] encodeText(String str) {
		try {
			if(charsetCode == 0x3F7) {
				byte[] bytes = new byte[str.length() * 2];
				for(int i = 0; i < str.length(); i++) {
					bytes[2 * i] = (byte)(str.charAt(i) >> 8);
					bytes[2 * i + 1] = (byte)str.charAt(i);
				}
				return bytes;
			}
			return str.getBytes(charset);
		} catch(Exception ex) {
			return str.getBytes();
		}
	}
}
