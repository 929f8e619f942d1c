/*
 * Posts form parameters to a URL taken from the same table and returns either the response text or
 * a failure string whose first comma field is a negative code. A response is checked by reading
 * its first comma-separated field as an integer. When that fails and retries are enabled, the
 * request is repeated once, with a static flag stopping deeper recursion. split and getField do
 * that field lookup.
 */
package passport;

import talvetec.HttpRequest;
import talvetec.HttpResponse;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PassportApi {

/**
 * When false, responses are returned as received, with no wrong-data check.
 */
public static boolean retryEnabled =true;

/**
 * Shared by all callers; set only during the single nested retry, so that the inner call returns
 * -107 instead of retrying again.
 */
private static boolean retryInProgress =false;

/**
 * request API
 * @param paramHash parameters
 * @param viaProxy whether request via proxy
 * @return the response text, or an error code and message
 */
public final static String requestApi(Hashtable paramHash, boolean viaProxy) {
	// Results starting with a negative code mean failure: -101 no params, -105 no URL, -100 no
	// response, bad status or null body, -106 exception, -107 wrong data twice.
	try {
		if(null==paramHash){
			return "-101,Params is null";
		}		
		String distURL = "";
		String postBuff = "";
		String key;
		String value;
		for (Enumeration e = paramHash.keys(); e.hasMoreElements();) {
			key = (String)e.nextElement();
			value = (String)paramHash.get(key);
			if(key.equals("api.url")) {
				distURL = value;
			} else {
				postBuff = postBuff + key + "=" + value + "&";
			}
		}
		if(null==distURL ||distURL.equals("")){
			return "-105,No [api.url] in the Hashtable";
		}
		byte[] body =null;
		if(!postBuff.equals("")){
			// Drops the trailing ampersand: keys a=1 and b=2 become a=1&b=2, in the table's
			// enumeration order. With only api.url present, the body stays null and nothing is
			// written.
			postBuff = postBuff.substring(0, postBuff.length() - 1);
			body =postBuff.getBytes();
		}
		Hashtable headers = new Hashtable();
		headers.put("Content-Type","application/x-www-form-urlencoded");
		HttpRequest request =new HttpRequest(distURL,"POST",body,headers);
		
		HttpResponse response =null;
		byte[] byteRet;
		try{
			response =HttpRequest.execute(request, viaProxy, "");
			if(response ==null || response.getStatusCode()!=200){
				return response ==null ? "-100,response==null" : "-100,ResponseCode=" + response.getStatusCode();
			}
			byteRet =response.getBody();
		}catch(Exception ee){
			ee.printStackTrace();
			return "-106,Exception:" + ee.toString();
		}
		if(byteRet==null){
			return "-100,byteRet==null";
		}
		String retStr =null;
		try{
			retStr =new String(byteRet,"UTF-8");
		}catch(Exception exx){
			retStr=new String(byteRet);
		}
		if(retryEnabled){
			// wrong data: retry once
			if(  (-110 ==PassportApi.parseErrorCode(retStr))  ){
				String retryResult;
				if(!retryInProgress){
					retryInProgress =true;
					retryResult =PassportApi.requestApi(paramHash, viaProxy);
					retryInProgress =false;
					return retryResult;
				}
				retryInProgress =false;
				return "-107,Get The Wrong Data:" + retStr;
			}
			retryInProgress =false;
		}
		return retStr;
	} catch (Exception exx) {
		exx.printStackTrace();
		return "-106,Excepion:" + exx.toString();
	}
}

/**
 * split string according to delimiter
 * parse response according the delimiter
 * @param aStr  string to split
 * @param aDelim delimiter
 * @return an array
 */
public final static String[] split(String aStr, String aDelim) {
	try {
		if ((aStr == null)
				|| (aStr.trim().length() == 0)
				|| (aDelim == null)
				|| (aStr.equals(""))
				|| (aDelim.equals(""))) {
			return null;
		}
		Vector v = new Vector();

		int j = 0;
		int k = 0;
		if ((k = aStr.indexOf(aDelim)) == -1) {
			return new String[] { aStr };
		}
		// For a,,b split on a comma, the parts are a, empty and b; a trailing delimiter adds a
		// final empty part.
		while ((k < aStr.length()) && (k != -1)) {
			v.addElement(aStr.substring(j, k));
			j = k + aDelim.length();
			k = aStr.indexOf(aDelim, k + aDelim.length());
		}
		v.addElement(aStr.substring(j));
		String[] arrayOfStrings = new String[v.size()];
		v.copyInto(arrayOfStrings);
		return arrayOfStrings;
	} catch (Exception e) {
	}
	return null;
}

public final static String getField(String fields, int index) {
	if (index <= 0)
		return null;
	else if (fields.indexOf(",") < 0)
		return null;
	String parts[] = split(fields, ",");
	if (parts == null)
		return null;
	else if (index > parts.length)
		return null;
	else
		return parts[index - 1];
}

public final static int parseErrorCode(String retStr){
	try{
		// A null argument throws here and ends in the outer catch, so it too yields -110.
		if (retStr.equals("") || retStr ==null) {
			return -110;
		}
		String firstField =getField(retStr,1);
		if(null==firstField){
			return -110;
		}
		try{
			return Integer.parseInt(firstField);
		}catch(Exception ex){
		}
	}catch(Exception e1){
	}
	return -110;
}
}
