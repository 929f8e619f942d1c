// Stands in for the prepaid-card payment service's client. A billing stand-in: every card
// order is refused, as an order that fails answers ({code, message}, code -1).
package shenzhoufu;

public class ShenzhouCard {

	public static String[] submit(String liveKey, String gameCode, String clientVersion, String cpCode,
			String amount, String cardNumber, String cardPassword, String url) {
		return new String[] {"-1", "refused"};
	}
	public static String[] query(String orderId, String url) {
		return new String[] {"-1", "refused"};
	}
}
