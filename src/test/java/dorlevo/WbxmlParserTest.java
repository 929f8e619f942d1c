/*
 * Builds small WBXML decks by hand, parses each with WbxmlParser and compares the WML text it
 * returns against an exact string. Each test joins a header to a body of tokens through deck, then
 * checks the layout: one tag or text run per line, and attributes followed by a space before the
 * closing bracket. The tests cover string-table text, dropped unknown attributes, inline
 * variables, attribute value tokens, skipped opaque data, UTF-16 text and a string table longer
 * than the data.
 */
package dorlevo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WbxmlParserTest {
	// WBXML 1.1, WML 1.1 public id, UTF-8, string table "abc\0"
	private static final int[] HEADER = { 0x01, 0x04, 0x6A, 0x04, 'a', 'b', 'c', 0x00 };

	/**
	 * Copies the header and then the body into one array. Each int is narrowed to a byte, so a
	 * token such as 0xE7 is stored as a negative byte with the same low eight bits.
	 */
	private static byte[] deck(int[] header, int[] body) {
		byte[] data = new byte[header.length + body.length];
		for (int i = 0; i < header.length; i++) data[i] = (byte) header[i];
		for (int i = 0; i < body.length; i++) data[header.length + i] = (byte) body[i];
		return data;
	}

	@Test
	public void parsesDeckWithCardAttributeTextAndStringTable() throws Exception {
		int[] body = {
			0x7F,                              // <wml> with content
			0xE7, 0x55, 0x03, 'c', '1', 0x00, 0x01, // <card id="c1"> with content
			0x60, 0x03, 'H', 'i', ' ', 0x00,   // <p> with inline text
			0x83, 0x00,                        // text from the string table at offset 0
			0x01, 0x01, 0x01 };
		String wml = new WbxmlParser().parse(deck(HEADER, body));
		// The inline text "Hi " and the string-table entry "abc" are joined into one text line.
		assertEquals("<wml>\n<card id=\"c1\" >\n<p>\nHi abc\n</p>\n</card>\n</wml>\n", wml);
	}

	@Test
	public void dropsUnknownAttributeAndKeepsTheRest() throws Exception {
		int[] body = {
			0x7F,
			0xE7, 0x0E, 0x03, 'x', 0x00, 0x55, 0x03, 'c', '1', 0x00, 0x01, // unknown 0x0E, then id
			0xE0, 0x0E, 0x03, 'y', 0x00, 0x01,   // <p> whose only attribute is unknown
			0x03, 'H', 'i', 0x00,
			0x01, 0x01, 0x01 };
		String wml = new WbxmlParser().parse(deck(HEADER, body));
		// The card keeps only its id. The p element, whose only attribute was unknown, comes out
		// as a bare tag.
		assertEquals("<wml>\n<card id=\"c1\" >\n<p>\nHi\n</p>\n</card>\n</wml>\n", wml);
	}

	@Test
	public void keepsTextBeforeInlineVariable() throws Exception {
		int[] body = {
			0x7F, 0x67, 0x60,
			0x03, 'H', 'i', ' ', 0x00,
			0x40, 'n', 'a', 'm', 'e', 0x00,    // variable "name", its name inline
			0x01, 0x01, 0x01 };
		String wml = new WbxmlParser().parse(deck(HEADER, body));
		// The variable follows the text on the same line, written as $(name).
		assertEquals("<wml>\n<card>\n<p>\nHi $(name)\n</p>\n</card>\n</wml>\n", wml);
	}

	@Test
	public void decodesHeightAndFormEnctype() throws Exception {
		int[] body = {
			0x7F, 0x67,
			0xAE, 0x13, 0x03, '2', '0', 0x00, 0x01, // <img height="20"/>
			0xAB, 0x60, 0x01,                  // <go enctype=form-urlencoded/>
			0x01, 0x01 };
		String wml = new WbxmlParser().parse(deck(HEADER, body));
		assertEquals("<wml>\n<card>\n<img height=\"20\" />\n"
			+ "<go enctype=\"application/x-www-form-urlencoded\" />\n</card>\n</wml>\n", wml);
	}

	@Test
	public void skipsOpaqueData() throws Exception {
		int[] body = {
			0x7F, 0x67, 0x60,
			0x03, 'H', 'i', 0x00,
			0xC3, 0x02, 0x12, 0x34,            // opaque, 2 bytes of data
			0x03, ' ', 'y', 'o', 'u', 0x00,
			0x01, 0x01, 0x01 };
		String wml = new WbxmlParser().parse(deck(HEADER, body));
		// The two opaque bytes produce no output, so the text runs on either side join into "Hi
		// you".
		assertEquals("<wml>\n<card>\n<p>\nHi you\n</p>\n</card>\n</wml>\n", wml);
	}

	@Test
	public void decodesUtf16DeckWithTextAndVariable() throws Exception {
		// UTF-16 (1015), string table "n" ending in the two-byte null
		int[] header = { 0x01, 0x04, 0x87, 0x77, 0x04, 0x00, 'n', 0x00, 0x00 };
		// In UTF-16 each character and the string terminator take two bytes.
		int[] body = {
			0x7F, 0x67, 0x60,
			0x03, 0x00, 'H', 0x00, 'i', 0x00, ' ', 0x00, 0x00,
			0x80, 0x00,                        // variable named at string-table offset 0
			0x01, 0x01, 0x01 };
		String wml = new WbxmlParser().parse(deck(header, body));
		assertEquals("<wml>\n<card>\n<p>\nHi $(n)\n</p>\n</card>\n</wml>\n", wml);
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesStringTableLongerThanData() throws Exception {
		// The length field is 0x20, which claims 32 bytes of string table while only one byte
		// follows, so parse must throw.
		new WbxmlParser().parse(deck(new int[] { 0x01, 0x04, 0x6A, 0x20, 'a' }, new int[0]));
	}
}
