// Stands in for the prepaid-card payment service's client under the name that LiveChargeForm
// uses: ShenzhouCard's calls, which refuse every card order.
package shenzhoufu;

public class ShenzhoufuPay {

	public static String[] submitOrder(String liveKey, String gameCode, String appVersion, String appCode,
			String amount, String cardNumber, String cardPassword, String payUrl) {
		return ShenzhouCard.submit(liveKey, gameCode, appVersion, appCode, amount, cardNumber, cardPassword, payUrl);
	}
	public static String[] queryOrder(String orderId, String checkUrl) {
		return ShenzhouCard.query(orderId, checkUrl);
	}
}
