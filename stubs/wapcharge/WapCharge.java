// Stands in for the payment service's WAP top-up client. A billing stand-in: no charge is
// made, and every charge answers unpaid.
package wapcharge;

import talvetec.HttpResponse;

public class WapCharge {

	// One top-up: "code,balance". A code of -1 is a failed charge (-100 and below would be a
	// network fault).
	public static String charge(String gameCode, String clientVersion, String liveKey, boolean useProxy,
			String chargeKey, String cpCode, int amount) {
		return "-1,unpaid";
	}

	// The step positions as sent by the server, one number each.
	public static byte[] parsePositions(String[] positions) {
		byte[] result = new byte[positions.length];
		for (int i = 0; i < positions.length; i++) {
			result[i] = Byte.parseByte(positions[i].trim());
		}
		return result;
	}

	public WapCharge(String url, boolean useProxy, byte steps, byte[] positions, byte viaCode) {
	}

	// 1 would be a success.
	public byte charge() {
		return -1;
	}
	// No page was fetched.
	public HttpResponse getResponse() {
		return null;
	}
	public String getErrorMessage() {
		return "unpaid";
	}
	// Failure logs and reports go nowhere.
	public void log(String text) {
	}
	public void log(byte[] data) {
	}
	public void report(String gameCode, String appVersion, int result) {
	}
}
