/*
 * Reports the package name and version code to the chosen host and, on HTTP 200, loads the reply
 * into the shared ConfigStore and saves it. It has no callback: having no host ends the task
 * without a word, a non-200 status is ignored, and exceptions are only printed. Host selection
 * works like the other request tasks: search through NetworkProbe when the index is -1, then store
 * the index in the session.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class UpdateTask implements Runnable {

    private final NetworkProbe manager;
    private final ConfigStore session;
    private final String packageName;
    private final String versionCode;

    public UpdateTask(NetworkProbe manager, ConfigStore session,
            String packageName, String versionCode) {
        this.manager = manager;
        this.session = session;
        this.packageName = packageName;
        this.versionCode = versionCode;
    }

    public final void run() {
        // 获取可用host
        if (session.hostIndex == -1) {
            // Storing the index here lets later requests skip the search.
            int hostIndex = NetworkProbe.findReachableHostOf(manager,
                    session.currentRoute.balance);
            session.setHostIndex(hostIndex);
        }
        // 无法连接网络
        if (session.hostIndex == -1) {
            return;
        }
        // 连接其他host
        if (session.hostIndex != 0) {
            // 探测当前host
            if (NetworkProbe.getUseDefaultHost()) {
                // The probe's result is discarded, so the update request is attempted anyway.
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
                    + "/v4/update.jsp";

            hc = (HttpConnection) Connector.open(url);
            hc.setRequestMethod(HttpConnection.POST);
            // Any host other than index 0 gets host 0's name in the X-Online-Host header.
            if (session.hostIndex != 0) {
                hc.setRequestProperty("X-Online-Host", 
                        NetworkProbe.getHosts(manager)[0]);
            }

            dout = hc.openDataOutputStream();
            // The server expects these two UTF strings in this order.
            dout.writeUTF(packageName);
            dout.writeUTF(versionCode);

            dout.flush();

            int rc = hc.getResponseCode();
            if (rc == HttpConnection.HTTP_OK) {
                // ConfigStore.readFrom decides the reply format, and save runs only if that read
                // completes without throwing.
                din = hc.openDataInputStream();
                // 读取返回数据
                session.readFrom(din);
                // 保存
                session.save();
            }
        } catch (Exception e) {
            // 无法连接
            e.printStackTrace();
        } finally {
            // Closes whichever of the connection and streams were opened.
            NetworkProbe.close(hc, dout, din);
        }
    }
}
