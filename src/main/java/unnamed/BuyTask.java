/*
 * Sends a purchase request for a product id and quantity as an HTTP POST and reports the outcome
 * to a PayController. It first makes sure the shared ConfigStore has a host index, searching
 * through NetworkProbe when the index is -1, and then builds the URL from that host. On success
 * the returned order id goes to setProgress. A failed result code, a non-200 status or any
 * exception goes to showError instead.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class BuyTask implements Runnable {

    private final NetworkProbe manager;
    private final ConfigStore session;
    private final PayController callback;
    private final String productId;
    private final int count;

    public BuyTask(NetworkProbe manager, ConfigStore session,
            PayController callback, String productId, int count) {
        this.manager = manager;
        this.session = session;
        this.callback = callback;
        this.productId = productId;
        this.count = count;
    }

    public final void run() {
        // 获取可用host
        if (session.hostIndex == -1) {
            int hostIndex = NetworkProbe.findReachableHostOf(manager,
                    session.currentRoute.balance);
            session.setHostIndex(hostIndex);
        }
        // 无法连接网络
        if (session.hostIndex == -1) {
            callback.showError("购买失败，联网失败");
            return;
        }
        // 连接其他host
        if (session.hostIndex != 0) {
            // 探测当前host
            if (NetworkProbe.getUseDefaultHost()) {
                // The boolean result of the probe is not checked here, so the request below goes
                // ahead whatever the probe found.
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
                    + "/v4/buy.jsp";

            hc = (HttpConnection) Connector.open(url);
            // When the connection goes to a host other than index 0, the name of host 0 is sent in
            // the X-Online-Host header, so the request still names host 0 as its target.
            if (session.hostIndex != 0) {
                hc.setRequestProperty("X-Online-Host",
                        NetworkProbe.getHosts(manager)[0]);
            }
            hc.setRequestMethod(HttpConnection.POST);

            dout = hc.openDataOutputStream();
            
            // The body is the product id as a UTF string followed by the count as an int, and the
            // server must read them in that order.
            dout.writeUTF(productId);
            dout.writeInt(count);

            dout.flush();

            // getResponseCode sends the request and blocks until the status line arrives.
            int rc = hc.getResponseCode();
            if (rc == HttpConnection.HTTP_OK) {
                din = hc.openDataInputStream();

                // A result code of 1 is followed by an int order id. Any other code ends reading
                // with a failure message.
                int ret = din.readInt();
                if (ret == 1) {
                    int orderId = din.readInt();
                    callback.setProgress(orderId);
                } else {
                    callback.showError("购买失败");
                }
            } else {
                callback.showError("购买失败，错误" + rc);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // 无法连接
            callback.showError("购买失败，联网失败");
        } finally {
            // Runs on every path, including the early failures where the connection or streams
            // were never opened and are still null.
            NetworkProbe.close(hc, dout, din);
        }
    }
}
