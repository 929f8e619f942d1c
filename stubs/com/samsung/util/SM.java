// Stands in for a phone maker's device SMS API (the text message that SMS.send takes). A plain
// stand-in: sending a text message is how the payment forms pay, and no message is ever sent.
package com.samsung.util;

public class SM {

	public SM(String destination, String callback, String text) {
	}
}
