/*
 * Logs in with a username and password by sending them as an HTTP POST to the chosen host and
 * passes the result to a PayController. If the shared ConfigStore has no host yet (index -1), it
 * first searches for a reachable one through NetworkProbe and stores the index. On success the
 * amount and message from the reply go to onPayResult. Every failure, from having no host, a bad
 * result code, a non-200 status or an exception, goes to showMessage.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class LoginTask implements Runnable {

    private final NetworkProbe manager;
    private final ConfigStore session;
    private final PayController callback;
    private final String username;
    private final String password;

    public LoginTask(NetworkProbe manager, ConfigStore session,
            PayController callback, String username, String password) {
        this.manager = manager;
        this.session = session;
        this.callback = callback;
        this.username = username;
        this.password = password;
    }

    public final void run() {
        // 获取可用host
        if (session.hostIndex == -1) {
            // The index found is kept in the shared session, so later requests reuse it instead of
            // searching again.
            int hostIndex = NetworkProbe.findReachableHostOf(manager,
                    session.currentRoute.balance);
            session.setHostIndex(hostIndex);
        }
        // 无法连接网络
        if (session.hostIndex == -1) {
            callback.showMessage("登录失败，联网失败");
            return;
        }
        // 连接其他host
        if (session.hostIndex != 0) {
            // 探测当前host
            if (NetworkProbe.getUseDefaultHost()) {
                // The probe's result is ignored, and the login request is sent regardless.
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
                    + "/v4/getkb.jsp";
            hc = (HttpConnection) Connector.open(url);
            hc.setRequestMethod(HttpConnection.POST);
            // For any host other than index 0, the X-Online-Host header names host 0, so that host
            // stays the declared target of the request.
            if (session.hostIndex != 0) {
                hc.setRequestProperty("X-Online-Host",
                        NetworkProbe.getHosts(manager)[0]);
            }
            dout = hc.openDataOutputStream();
            // The server expects two UTF strings in this order: the username first, then the
            // password.
            dout.writeUTF(username);
            dout.writeUTF(password);
            dout.flush();
            int rc = hc.getResponseCode();
            if (rc == HttpConnection.HTTP_OK) {
                din = hc.openDataInputStream();

                // A result code of 1 is followed by a user id, a message and an amount, which must
                // be read in that order to reach the later fields.
                int ret = din.readInt();
                if (ret == 1) {
                    String userid = din.readUTF();
                    String message = din.readUTF();
                    int money = din.readInt();
                    callback.onPayResult(money, message);
                } else {
                    callback.showMessage("登录失败");
                }
            } else {
                callback.showMessage("登录失败，错误" + rc);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // 无法连接
            callback.showMessage("登录失败，联网失败");
        } finally {
            // Closes whichever of the connection and streams were opened; the others are still
            // null at this point.
            NetworkProbe.close(hc, dout, din);
        }
    }
}
