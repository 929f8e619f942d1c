// Stands in for a phone maker's device SMS API (the sender). A billing stand-in: it never sends,
// so every send fails as an unsent message does, and the payment stays unpaid.
package com.samsung.util;

import java.io.IOException;

public class SMS {

	public static void send(SM message) throws IOException {
		throw new IOException("SMS not sent");
	}
}
