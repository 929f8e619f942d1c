/*
 * Sends one text message to one number, both fixed at construction. send() first checks whether
 * the Samsung SMS class can be loaded and, if so, sends through it; otherwise it opens a wireless
 * messaging connection. Both routes reject a null or blank number or text, log errors to standard
 * output, and report the outcome as a boolean rather than throwing.
 */
package eldato;

import com.samsung.util.SM;
import com.samsung.util.SMS;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * SendSms
 *
 * use Samsung platform API to send sms firstly,
 * if that API is not available, then use connector api
 *
 */
public final class SmsSender {
    String message = "";
    String recipient = "";

    public SmsSender(String msgtxt, String target_num) {
        this.message = msgtxt;
        this.recipient = target_num;
    }
    /**
     * The catch only covers the class probe, because sendViaSamsungSms catches every Throwable
     * itself; so a failed Samsung send returns false and does not fall back to the connector.
     */
    public final boolean send() {
        try {
            Class.forName("com.samsung.util.SM");
            return sendViaSamsungSms(recipient, message);
        } catch (Exception e) {
        }
        return sendViaConnector(recipient, message);
    }

    protected final boolean sendViaSamsungSms(final String distNum, final String msg) {
        boolean succ = false;
        if(null==distNum || "".equals(distNum.trim())) {
        	System.out.println("distNum is null!");
            return false;
        }
        if(null==msg || "".equals(msg.trim())) {
        	System.out.println("msg is null!");
            return false;
        }
        try {
            System.out.println("Start to send SMS: distNum=" + distNum + " msg=" + msg);
            SM sm = new SM(distNum, null, msg);
            SMS.send(sm);
            succ = true;
        } catch(Throwable t) {
            System.out.println("Send caught: ");
            t.printStackTrace();
        }
        return succ;
    }

    protected final boolean sendViaConnector(final String distNum, final String msg) {
        boolean succ = false;
        if(null==distNum || "".equals(distNum.trim())) {
        	System.out.println("distNum is null!");
            return false;
        }
        if(null==msg || "".equals(msg.trim())) {
        	System.out.println("msg is null!");
            return false;
        }
        String url = "sms://" + distNum;
        MessageConnection mc = null;
        try {
            mc = (MessageConnection) Connector.open(url);
            TextMessage message = (TextMessage) mc.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setAddress(url);
            message.setPayloadText(msg);
            mc.send(message);
            succ = true;
        } catch(Throwable t) {
            System.out.println("Send caught: ");
            t.printStackTrace();
        } finally {
            // Runs on success and on failure; a close error is only logged and does not change the
            // result already held in succ.
            if(null!=mc) {
                try {
                    mc.close();
                } catch(IOException ioe) {
                    System.out.println("Closing connection caught: ");
                    ioe.printStackTrace();
                }
            }
        }
        System.out.println("send sms succ = " + succ);
        return succ;
    }
}
