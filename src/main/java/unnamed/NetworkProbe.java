/*
 * Holds the server host list taken from the config settings and starts each network task on its
 * own thread. Reachability is checked by sending a plain GET to every host in parallel, then
 * taking answers in list order. Index 0 is contacted directly, and every other host is sent a
 * header that names host 0. close releases a connection and its streams and swallows every error.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * 服务器地址列表、连通检测，并启动各个联网任务
 */
public final class NetworkProbe {

    // 网关首次访问前是否先探测一次
    private static boolean useDefaultHost = false;

    // hosts[0] 为支付服务器，其余经代理访问
    private final String[] hosts;

    public NetworkProbe(KeyValue[] settings) {
        hosts = new String[settings.length];
        for (int i = 0; i < settings.length; i++) {
            hosts[i] = settings[i].value;
        }
    }

    static String[] getHosts(NetworkProbe p) {
        return p.hosts;
    }

    static boolean getUseDefaultHost() {
        return useDefaultHost;
    }

    /** 同时检测所有host，返回第一个可访问的序号，都不可访问或超时返回-1 */
    static int findReachableHostOf(NetworkProbe p, int hint) {
        int[] results = new int[p.hosts.length];
        for (int i = 0; i < results.length; i++) {
            // Each check writes its outcome into its own slot of results. The loop below reads 1
            // as reachable and 0 as not yet answered.
            new Thread(new ConnectCheckTask(p, results, i)).start();
        }
        // 最多等10秒
        for (int t = 0; t < 200; t++) {
            // A host counts only once every host before it has answered with something other than
            // 1; a 0 earlier in the list breaks out to wait. For example, {-1, 1, 0} returns 1,
            // {0, 1, 1} keeps waiting, and slots that are all neither 0 nor 1 return -1.
            for (int i = 0; i < results.length; i++) {
                if (results[i] == 1) {
                    return i;
                }
                if (results[i] == 0) {
                    break;
                }
                if (i == results.length - 1) {
                    return -1;
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // After the timeout, list order no longer matters: the lowest index that answered 1 is
        // taken, even if an earlier host is still pending.
        for (int i = 0; i < results.length; i++) {
            if (results[i] == 1) {
                return i;
            }
        }
        return -1;
    }

    /** GET http://host/ ，返回200即可访问 */
    static boolean probeHostOf(NetworkProbe p, int index) {
        HttpConnection hc = null;
        try {
            hc = (HttpConnection) Connector.open("http://" + p.hosts[index] + "/");
            if (index != 0) {
                hc.setRequestProperty("X-Online-Host", p.hosts[0]);
            }
            return hc.getResponseCode() == HttpConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        } finally {
            // This runs even when open throws and hc is still null; close skips a null connection.
            close(hc, null, null);
        }
    }

    /** 关闭连接和它打开的数据流（先关连接：先关输入流时，有的实现会把连接留着复用） */
    static void close(HttpConnection hc, OutputStream out, InputStream in) {
        try {
            if (hc != null) {
                hc.close();
            }
        } catch (Exception e) {
        }
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception e) {
        }
        try {
            if (out != null) {
                out.close();
            }
        } catch (Exception e) {
        }
    }

    void login(ConfigStore cfg, PayController cb, String user, String pwd) {
        new Thread(new LoginTask(this, cfg, cb, user, pwd)).start();
    }

    void buy(ConfigStore cfg, PayController cb, String productId, int count) {
        new Thread(new BuyTask(this, cfg, cb, productId, count)).start();
    }

    void recharge(ConfigStore cfg, PayController cb, String account,
            String pwd, String card, int amount) {
        new Thread(new RechargeTask(this, cfg, cb, account, pwd, card, amount)).start();
    }

    void update(ConfigStore cfg, String packageName, String version) {
        new Thread(new UpdateTask(this, cfg, packageName, version)).start();
    }

    /** 查询充值订单状态 */
    void startFetch(String orderId, String message, PayController cb, ConfigStore cfg) {
        new Thread(new RechargeTask2(this, cfg, cb, orderId, message)).start();
    }
}
