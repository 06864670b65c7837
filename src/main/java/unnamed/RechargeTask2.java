/*
 * Runs one recharge request on a background thread. It first makes sure a reachable host is
 * chosen, then posts the account and password to that host and reports the outcome through
 * PayController. The host index lives in ConfigStore, so a host found here is saved and reused by
 * later tasks.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RechargeTask2 implements Runnable {
    private final NetworkProbe hostPool;
    private final ConfigStore config;
    private final PayController callback;
    private final String account;
    private final String password;

    public RechargeTask2(NetworkProbe hostPool, ConfigStore config, PayController callback, String account, String password) {
        this.hostPool = hostPool;
        this.config = config;
        this.callback = callback;
        this.account = account;
        this.password = password;
    }

    public final void run() {
        // With no saved host, the pool is probed using the current route's balance and the result
        // is stored, even when the probe returns -1.
        if (this.config.hostIndex == -1) {
            int found = NetworkProbe.findReachableHostOf(this.hostPool, this.config.currentRoute.balance);
            this.config.setHostIndex(found);
        }

        // A host that is still missing ends the task with a network failure notice and sends no
        // request.
        if (this.config.hostIndex == -1) {
            this.callback.showNotice("充值失败，联网失败");
        } else {
            if (this.config.hostIndex != 0 && NetworkProbe.getUseDefaultHost()) {
                NetworkProbe.probeHostOf(this.hostPool, this.config.hostIndex);
            }

            DataOutputStream output = null;
            HttpConnection connection = null;
            DataInputStream input = null;
            try {
                String url = new StringBuffer().append("http://").append(NetworkProbe.getHosts(this.hostPool)[this.config.hostIndex]).append("/v4/getstatus.jsp").toString();
                (connection = (HttpConnection)Connector.open(url)).setRequestMethod("POST");
                // For any host other than the first, the first host's name goes in the
                // X-Online-Host header, which proxies that honour it use as the real target.
                if (this.config.hostIndex != 0) {
                    connection.setRequestProperty("X-Online-Host", NetworkProbe.getHosts(this.hostPool)[0]);
                }

                output = connection.openDataOutputStream();
                output.writeUTF(this.account);
                output.writeUTF(this.password);
                output.flush();
                int responseCode;
                if ((responseCode = connection.getResponseCode()) == 200) {
                    int status;
                    // Status 0 shows a failure notice, 1 is followed by three ints and a UTF
                    // message passed to onPayInfo, and any other value starts the worker. Every
                    // branch returns, so the error notice below runs only for a non-200 response.
                    switch(status = (input = connection.openDataInputStream()).readInt()) {
                        case 0:
                            this.callback.showNotice("充值失败");
                            return;
                        case 1:
                            int first = input.readInt();
                            int second = input.readInt();
                            int third = input.readInt();
                            String message = input.readUTF();
                            this.callback.onPayInfo(first, second, third, message);
                            return;
                        default:
                            this.callback.startWorker();
                            return;
                    }
                }

                this.callback.showNotice(new StringBuffer().append("充值失败，错误").append(responseCode).toString());
            } catch (Exception e) {
                e.printStackTrace();
                this.callback.showNotice("充值失败，联网失败");
            } finally {
                // Closes whatever was opened, on every path including the early returns inside the
                // switch.
                NetworkProbe.close(connection, output, input);
            }

        }
    }
}
