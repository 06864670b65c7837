package payserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the billing (pay) server the SDK talks to; not part of the MIDlet jar.
 * Accounts and orders live in memory. It answers the /v4/*.jsp requests exactly as the
 * task classes read them (docs/PAY.md §2). By default a recharge card is never accepted,
 * so nothing gets paid; only a test's own call (credit, acceptCards) makes it pay.
 * Run: java stubs/payserver/payserver/PayServer.java [port]   (default 8765, the port /test.txt names)
 */
public final class PayServer {

    private final HttpServer server;
    private final Map<String, Integer> balances = new HashMap<String, Integer>();
    // recharge order id -> {account, amount}
    private final Map<String, Object[]> orders = new HashMap<String, Object[]>();
    private String lastAccount;
    private int lastOrder = 1000;
    private boolean acceptCards;

    private PayServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the port (0 = any free port). */
    public static PayServer start(int port) throws IOException {
        return new PayServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Test only: adds to an account's balance. */
    public synchronized void credit(String account, int amount) {
        balances.put(account, balance(account) + amount);
    }

    /** Test only: when true, getstatus answers a recharge order as paid. */
    public synchronized void acceptCards(boolean accept) {
        acceptCards = accept;
    }

    private int balance(String account) {
        Integer b = balances.get(account);
        return b == null ? 0 : b.intValue();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (ex.getRequestMethod().equals("GET") && path.equals("/")) {
                ex.sendResponseHeaders(200, -1);
                return;
            }
            DataInputStream in = new DataInputStream(ex.getRequestBody());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if (path.equals("/v4/getkb.jsp")) {
                String user = in.readUTF();
                in.readUTF();
                lastAccount = user;
                out.writeInt(1);
                out.writeUTF("uid-" + user);
                out.writeUTF("登录成功");
                out.writeInt(balance(user));
            } else if (path.equals("/v4/buy.jsp")) {
                in.readUTF();
                int count = in.readInt();
                if (lastAccount != null && balance(lastAccount) >= count) {
                    balances.put(lastAccount, balance(lastAccount) - count);
                    out.writeInt(1);
                    out.writeInt(++lastOrder);
                } else {
                    out.writeInt(0);
                }
            } else if (path.equals("/v4/getmz.jsp")) {
                String account = in.readUTF();
                in.readUTF();
                in.readUTF();
                int amount = in.readInt();
                String id = "mz" + (++lastOrder);
                orders.put(id, new Object[] {account, amount});
                out.writeInt(1);
                out.writeUTF(id);
                out.writeUTF("充值订单已提交");
            } else if (path.equals("/v4/getstatus.jsp")) {
                String id = in.readUTF();
                in.readUTF();
                Object[] order = orders.get(id);
                if (order == null || !acceptCards) {
                    out.writeInt(0);
                } else {
                    String account = (String) order[0];
                    int amount = (Integer) order[1];
                    orders.remove(id);
                    credit(account, amount);
                    out.writeInt(1);
                    out.writeInt(amount);
                    out.writeInt(amount);
                    out.writeInt(balance(account));
                    out.writeUTF("充值成功");
                }
            } else if (path.equals("/v4/update.jsp")) {
                in.readUTF();
                in.readUTF();
                writeConfig(out, "127.0.0.1:" + port());
            } else {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = bytes.toByteArray();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        } catch (IOException e) {
            ex.sendResponseHeaders(400, -1);
        } finally {
            ex.close();
        }
    }

    /** A config blob in /test.txt's format (ConfigStore.readFrom): one route, one setting (host). */
    static void writeConfig(DataOutputStream out, String host) throws IOException {
        out.writeUTF(encode("peltevel"));   // appId
        out.writeUTF(encode(""));           // merchantId
        out.writeInt(1);                    // routes
        out.writeUTF(encode("player1"));    // accountName
        out.writeUTF(encode("123456"));     // password
        out.writeUTF(encode(""));           // sessionKey
        out.writeUTF(encode(""));           // region
        out.writeInt(0);                    // serial
        out.writeUTF(encode(""));           // nickname
        out.writeLong(0);                   // expireTime
        out.writeUTF(encode(""));           // secret
        out.writeInt(0);                    // coins
        out.writeUTF(encode("ch"));         // avatar
        out.writeInt(1);                    // balance (route selector)
        out.writeUTF(encode(""));           // orderNo
        out.writeInt(1);                    // settings
        out.writeUTF(encode("host"));
        out.writeUTF(encode(host));
        out.writeInt(0);                    // providers
        out.writeUTF(encode(""));           // secret
        out.writeInt(0);                    // defaultRouteIndex
        out.writeInt(1);                    // enabled
        out.writeInt(0);                    // autoSwitch
    }

    /** StringCodec.encode with a fixed noise digit '0' (PAY.md §4). */
    static String encode(String s) {
        StringBuilder b = new StringBuilder();
        int k = 0;
        for (char c : s.toCharArray()) {
            for (int v : new int[] {c >> 8, c & 255}) {
                String h = Integer.toHexString(v >> 4);
                String l = Integer.toHexString(v & 15);
                b.append(k % 3 == 0 ? "0" + h + l : k % 3 == 1 ? h + "0" + l : h + l + "0");
                k++;
            }
        }
        return b.toString();
    }

    public static void main(String[] args) throws IOException {
        PayServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("PayServer on 127.0.0.1:" + s.port());
    }
}
