// Stands in for the payment service's client settings: the base URL of its account service,
// where WapPayForm also sends login.do.
package singleclient;

public class SingleClient {

	public static String baseUrl = "http://live.paygate.example:8081/gs/";
}
