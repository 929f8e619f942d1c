package dorlevo;

final class Utf16Converter {
	/**
	 * Reads big-endian UTF-16 units and writes UTF-8. Each unit becomes 1 to 3 bytes and a surrogate
	 * pair 4, so a buffer of 4× the input length cannot overflow. An odd trailing byte is dropped (7 → 6), and FE FF
	 * pairs are skipped.
	 */
	final static byte[] utf16ToUtf8(byte[] src) {
		if(src == null) return null;
		int startChar = 0, val = 0;
		int upBound = 0;
		int idx = 0;
		int i = src.length;
		byte[] buf = new byte[src.length << 2];
		if(((i & 1) == 1)) i = i ^ 1;
		for(int j = 0; j < i; j += 2) {
			val = src[j];
			val &= 0xff;
			int lastByte = src[j+1];
			lastByte &= 0xff;
			if((val == 0xfe) && (lastByte == 0xff)) 
				continue;
			if((val == 0) && (lastByte <= 127)) buf[idx++] = (byte)(lastByte&0xff);
			else if(val < 8) {				
				// For example, U+00E9 becomes C3 A9.
				startChar = (val << 2) | ((lastByte&0xc0) >> 6);
				startChar |= 0xc0;
				int code = lastByte&0x3f;
				code |= 0x80;
				buf[idx] = (byte)(startChar&0xff);
				buf[idx++ + 1] = (byte)(code&0xff);
				idx++;
			} else if((val & 0xfc) == 0xd8 && j + 3 < i && (src[j+2] & 0xfc) == 0xdc) {
				// For example, D8 3D DE 00 (U+1F600) becomes F0 9F 98 80.
				int cp = 0x10000 + ((val & 3) << 18 | lastByte << 10 | (src[j+2] & 3) << 8 | (src[j+3] & 0xff));
				buf[idx++] = (byte)(0xf0 | cp >> 18);
				buf[idx++] = (byte)(0x80 | (cp >> 12) & 0x3f);
				buf[idx++] = (byte)(0x80 | (cp >> 6) & 0x3f);
				buf[idx++] = (byte)(0x80 | cp & 0x3f);
				j += 2;
			} else {
				// For example, U+4E2D becomes E4 B8 AD.
				startChar = ((val >> 4) & 0xf) | 0xe0;
				upBound = ((val & 0xf) << 2 | (lastByte & 0xc0) >> 6) | 0x80;
				int last = ((lastByte & 0x3f) | 0x80);
				buf[idx] = (byte)(startChar&0xff);
				buf[idx++ + 1] = (byte)(upBound&0xff);
				buf[idx++ + 1] = (byte)(last&0xff);
				idx++;
			}
		}
		byte[] tmp = new byte[idx];
		System.arraycopy(buf, 0, tmp, 0, idx);
		return tmp;
	}
}
