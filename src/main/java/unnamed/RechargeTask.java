/*
 * Submits a card recharge by sending an account, password, card number and amount as an HTTP POST
 * to the chosen host, then reports to a PayController. When the shared ConfigStore has no host
 * index (-1), it first searches for a reachable host through NetworkProbe and stores the result.
 * On success the two strings from the reply go to setOrderInfo. No host, a failed result code, a
 * non-200 status or an exception each produce a showNotice message.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RechargeTask implements Runnable {

    private final NetworkProbe manager;
    private final ConfigStore session;
    private final PayController callback;
    private final String account;
    private final String password;
    private final String cardNumber;
    private final int amount;
    
    public RechargeTask(NetworkProbe manager, ConfigStore session,
            PayController callback, String account, String password, String cardNumber, int amount) {
        this.manager = manager;
        this.session = session;
        this.callback = callback;
        this.account = account;
        this.password = password;
        this.cardNumber = cardNumber;
        this.amount = amount;
    }

    public final void run() {
        // 获取可用host
        if (session.hostIndex == -1) {
            // The index found is saved in the shared session, so other tasks reuse the same host.
            int index = NetworkProbe.findReachableHostOf(manager,
            		session.currentRoute.balance);
            session.setHostIndex(index);
        }

        // The search above also returns -1 when no host answered, so the task gives up before
        // opening any connection.
        if (session.hostIndex == -1) {
            callback.showNotice("充值失败，联网失败");
            return;
        }
        // 连接其他host
        if (session.hostIndex != 0) {
            // 探测当前host
            if (NetworkProbe.getUseDefaultHost()) {
                // The probe's result is not used, and the request is sent either way.
                NetworkProbe.probeHostOf(manager, session.hostIndex);
            }
        }
        // 请求接口
        HttpConnection hc = null;
        DataOutputStream dout = null;
        DataInputStream din = null;
        try {
            String url = "http://"
                    + NetworkProbe.getHosts(manager)[session.hostIndex]
                    + "/v4/getmz.jsp";

            hc = (HttpConnection) Connector.open(url);
            hc.setRequestMethod(HttpConnection.POST);
            // Connections to any host other than index 0 name host 0 in the X-Online-Host header.
            if (session.hostIndex != 0) {
                hc.setRequestProperty("X-Online-Host",
                        NetworkProbe.getHosts(manager)[0]);
            }
            dout = hc.openDataOutputStream();
            // The field order must match what the server reads: three UTF strings, then the amount
            // as an int.
            dout.writeUTF(this.account);
            dout.writeUTF(this.password);
            dout.writeUTF(this.cardNumber);
            dout.writeInt(amount);

            dout.flush();

            int rc = hc.getResponseCode();
            if (rc == HttpConnection.HTTP_OK) {
                din = hc.openDataInputStream();

                // Only a result code of 1 is followed by the two UTF strings passed to
                // setOrderInfo.
                int ret = din.readInt();
                if (ret == 1) {
                    String str = din.readUTF();
                    String mzurl = din.readUTF();
                    
                    callback.setOrderInfo(str, mzurl);
                } else {
                    callback.showNotice("充值失败");
                }
            } else {
                callback.showNotice("充值失败，错误" + rc);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // 无法连接
            callback.showNotice("充值失败，联网失败");
        } finally {
            // Closes whatever was opened, including after an early failure that left some of these
            // null.
            NetworkProbe.close(hc, dout, din);
        }
    }
}
