package talvetec;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HttpRequest
 * 
 * sends a http request, optionally through the WAP gateway proxy
 * 
 */
public final class HttpRequest {

	private String url;
	private String method;
	private byte[] body;
	private Hashtable headers;

	public HttpRequest(String url, String method, byte[] body, Hashtable headers) {
		this.url = url;
		// The method is upper-cased so that "post" still matches the "POST" checks in execute. A
		// null method throws here.
		this.method = method.toUpperCase();
		this.body = body;
		this.headers = headers;
	}
	// The body as text, sent in the platform's default encoding. The last flag has no field
	// here; every caller passes false.
	public HttpRequest(String url, String method, String body, Hashtable headers, boolean flag) {
		this(url, method, body == null ? null : body.getBytes(), headers);
	}
	public final Hashtable getHeaders() {
		return this.headers;
	}
	public final String getMethod() {
		return this.method;
	}
	public final byte[] getBody() {
		return this.body;
	}
	public final String getUrl() {
		return this.url;
	}
	
	/**
	 * execute the http request
	 * @param request the request to send
	 * @param viaProxy whether to send through the WAP gateway proxy
	 * @param referer value of the Referer header, null means none
	 * @return the response, or null if the request or its url is missing
	 * @throws Exception
	 */
	public final static HttpResponse execute(HttpRequest request, boolean viaProxy, String referer) throws Exception {
		// A null referer becomes "", which the later blank check treats as no Referer header.
		if(null==referer) {
			referer ="";
		}
        return execute(request, viaProxy, referer, (byte)0);
    }

	/**
	 * execute the http request
	 * @param request the request to send
	 * @param viaProxy whether to send through the WAP gateway proxy
	 * @param referer value of the Referer header
	 * @param URLCheckMode 2 removes repeated "http://" parts from the url
	 * @return the response, or null if the request or its url is missing
	 * @throws Exception
	 */
	public final static HttpResponse execute(HttpRequest request, boolean viaProxy, String referer, byte URLCheckMode) throws Exception {
		String path = null, domain = null, urlStr = null;
		String port = null; // target port
		HttpConnection conn = null;
		InputStream in = null;

		if (null == request)
			return null;
		urlStr = request.getUrl();
		if (null == urlStr || "".equals(urlStr.trim()))
			return null;

		String method = request.getMethod();
		Hashtable headers = request.getHeaders();
		byte[] body = request.getBody();

		try {
			if (urlStr.toLowerCase().startsWith("http://")) {
				domain = urlStr.substring(7);
			} else {
				domain = urlStr;
			}
			int slash = domain.indexOf('/');
			// A slash at index 0 is not treated as a path split, so the whole string stays in
			// domain.
			if (slash > 0) {
				path = domain.substring(slash);
				domain = domain.substring(0, slash);
			} else {
				path = "";
			}
			int colon = domain.indexOf(":");
			if (colon > -1) {
				port = domain.substring(colon + 1);
				domain = domain.substring(0, colon);
			}
			// set port
			if (null == port) {
				if (domain.equals("wap.gateway.example")) {
					port = "9080";
				} else {
					port = "80"; // default
				}
			}

			// Through the proxy, only the path goes in the URL to the fixed proxy address. The
			// real host and port travel in X-Online-Host.
			if (viaProxy) {
				urlStr = "http://" + "10.0.0.172" + ":" + "80" + path;
			}
			if (2 == URLCheckMode) {
				urlStr = stripRepeatedScheme(urlStr);
			}

			// Only POST opens the connection read-write, so that the body can be written. The
			// final true asks for timeout exceptions.
			if ("POST".equals(method)) {
				conn = (HttpConnection) Connector.open(urlStr, Connector.READ_WRITE, true);
			} else {
				conn = (HttpConnection) Connector.open(urlStr, Connector.READ, true);
			}
			conn.setRequestMethod(method);
			conn.setRequestProperty("Connection", "close");
			if(headers!=null) {	
				Enumeration keys =headers.keys();
				String key =null;
				while(keys.hasMoreElements()){
					key =(String)keys.nextElement();
					// Header values are cast to String, so a non-String value fails and is
					// rethrown by the outer catch.
					conn.setRequestProperty(key, (String)headers.get(key));
				}
			}

			if (referer != null && !"".equals(referer.trim())) {
				conn.setRequestProperty("Referer", referer);
			}

			if (viaProxy) {
				conn.setRequestProperty("X-Online-Host", domain + ":" + port);
			}

			if ("POST".equals(method) && null != body) {
				OutputStream os = conn.openOutputStream();
				try {
					os.write(body);
				} finally {
					os.close();
				}
			}
			int respCode = conn.getResponseCode();

			HttpResponse response = new HttpResponse();

			response.setStatusCode(respCode);
			response.setContentType(conn.getHeaderField("Content-Type"));


			// Other status codes return the status and content type with a null body.
			if (respCode != 200 && respCode != 302 && respCode !=301) {
				conn.close();
				return response;
			}

			// If redirected to another URL, then just send a http get request to this new Location URL.
			if (respCode == 302 || respCode ==301) {
				String location = conn.getHeaderField("Location");
				if (location == null || "".equals(location.trim())) {
					throw new Exception("WapPay.sendHttpRequest() " + respCode + " Jump==> conn.getRequestProperty(\"Location\") ==null ");
				} else {
					// A redirect is followed as a GET with no body and the same headers. The
					// original URL is sent as Referer, and URL check mode 0 is used. A Location
					// that is a path keeps the original URL's scheme, host and port.
					if (location.startsWith("/")) {
						location = request.getUrl().substring(0, request.getUrl().length() - path.length()) + location;
					}
					HttpRequest redirectRequest =new HttpRequest(location, "GET", null, request.getHeaders());
					return HttpRequest.execute(redirectRequest, viaProxy, request.getUrl());
				}
			}

			in = conn.openInputStream();

			String strRetContentLength = conn.getHeaderField("content-length");
			int iRetContentLength = 0;
			try {
				iRetContentLength = Integer.parseInt(strRetContentLength);
			} catch (Exception e) {
				iRetContentLength = -1;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// With a positive Content-Length, at most that many bytes are read, stopping early at
			// end of stream. A missing or unparsable length (-1) or a length of 0 reads until end
			// of stream.
			if (iRetContentLength > 0) {
				for (int b = 0, count = 0; count < iRetContentLength && (b = in.read()) >= 0; count++) {
					baos.write(b);
				}
			} else {
				for (int b = 0; (b = in.read()) != -1;) {
					baos.write(b);
				}
			}
			response.setBody(baos.toByteArray());
			baos.close();

			return response;
		} catch (Exception e) {
			// Every failure, including a missing Location, is rethrown as a new Exception holding
			// the URL and the original message.
			throw new Exception("WapPay.sendHttpRequest() ==> url: "
					+ request.getUrl() + " " + e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	private static String stripRepeatedScheme(String original){
        if(original==null){
            return null;
        }

        String httpUrlLower    = original.toLowerCase();
        StringBuffer buffer    = new StringBuffer();
        int begin              = 0;
        int match              = httpUrlLower.indexOf("http://", 1);

        /* Every "http://" after the first character is dropped. */
        while(match > 0) {
            buffer.append(original.substring(begin,match));

            begin   = match + 7; /* 7 is http:// */
            match   = httpUrlLower.indexOf("http://", begin);
        }
        
        if(begin<original.length()){
            buffer.append(original.substring(begin));
        }
        return buffer.toString();
	}
}
