package dorlevo;

final class Utf16Converter {
	/**
	 * Reads big-endian UTF-16 units and writes UTF-8. Each unit becomes 1 to 3 bytes and a surrogate
	 * pair 4, so a buffer of 4× the input length cannot overflow. An odd trailing byte is dropped (7 → 6), and FE FF
	 * pairs are skipped.
	 */
	final static byte[] utf16ToUtf8(byte[] src) {
		if(src == null) return null;
		int leadByte = 0, highByte = 0;
		int midByte = 0;
		int idx = 0;
		int len = src.length;
		byte[] buf = new byte[src.length << 2];
		if(((len & 1) == 1)) len = len ^ 1;
		for(int j = 0; j < len; j += 2) {
			highByte = src[j];
			highByte &= 0xff;
			int lowByte = src[j+1];
			lowByte &= 0xff;
			if((highByte == 0xfe) && (lowByte == 0xff)) 
				continue;
			if((highByte == 0) && (lowByte <= 127)) buf[idx++] = (byte)(lowByte&0xff);
			else if(highByte < 8) {				
				// For example, U+00E9 becomes C3 A9.
				leadByte = (highByte << 2) | ((lowByte&0xc0) >> 6);
				leadByte |= 0xc0;
				int code = lowByte&0x3f;
				code |= 0x80;
				buf[idx] = (byte)(leadByte&0xff);
				buf[idx++ + 1] = (byte)(code&0xff);
				idx++;
			} else if((highByte & 0xfc) == 0xd8 && j + 3 < len && (src[j+2] & 0xfc) == 0xdc) {
				// For example, D8 3D DE 00 (U+1F600) becomes F0 9F 98 80.
				int cp = 0x10000 + ((highByte & 3) << 18 | lowByte << 10 | (src[j+2] & 3) << 8 | (src[j+3] & 0xff));
				buf[idx++] = (byte)(0xf0 | cp >> 18);
				buf[idx++] = (byte)(0x80 | (cp >> 12) & 0x3f);
				buf[idx++] = (byte)(0x80 | (cp >> 6) & 0x3f);
				buf[idx++] = (byte)(0x80 | cp & 0x3f);
				j += 2;
			} else {
				// For example, U+4E2D becomes E4 B8 AD.
				leadByte = ((highByte >> 4) & 0xf) | 0xe0;
				midByte = ((highByte & 0xf) << 2 | (lowByte & 0xc0) >> 6) | 0x80;
				int last = ((lowByte & 0x3f) | 0x80);
				buf[idx] = (byte)(leadByte&0xff);
				buf[idx++ + 1] = (byte)(midByte&0xff);
				buf[idx++ + 1] = (byte)(last&0xff);
				idx++;
			}
		}
		byte[] result = new byte[idx];
		System.arraycopy(buf, 0, result, 0, idx);
		return result;
	}
}
