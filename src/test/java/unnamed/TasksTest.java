/*
 * Calls each NetworkProbe task directly with a Recorder that queues every callback as a string,
 * then checks the strings in arrival order. Three kinds of address are used: the local PayServer,
 * a second HTTP server whose status and body tests set through static fields, and a port that was
 * opened and closed so nothing listens. hosts builds the KeyValue settings, and config loads a
 * ConfigStore and overrides its host index; at -1 the probe looks for a reachable host first.
 * Tasks report only through the recorder, so next blocks up to 15 seconds for each callback.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import payserver.PayServer;

/** Each HTTP task against the pay-server stand-in, a server giving other answers, and no server. */
public class TasksTest {

    /**
     * live and closed are host:port strings, and closed names a port freed during setup.
     */
    static PayServer server;
    static String live;
    static String closed;
    static HttpServer other;   // answers every request with otherCode and otherBody
    /**
     * Volatile because the server's handler thread reads what the test thread writes.
     */
    static volatile int otherCode;
    static volatile byte[] otherBody;

    @BeforeClass
    public static void setUp() throws Exception {
        Emulator.start("peltevel.PayMidlet");
        // Deleting the saved pay config keeps values from earlier runs out of every load.
        try {
            RecordStore.deleteRecordStore("PelteVelPay1.3");
        } catch (RecordStoreException e) {
            // nothing saved yet
        }
        server = PayServer.start(0);
        live = "127.0.0.1:" + server.port();
        // Binding port 0 and closing at once leaves a port number with no listener, used to
        // provoke connection failures.
        ServerSocket s = new ServerSocket(0);
        closed = "127.0.0.1:" + s.getLocalPort();
        s.close();
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            // Every path gets the set code and a body of exactly otherBody's length.
            ex.sendResponseHeaders(otherCode, otherBody.length);
            ex.getResponseBody().write(otherBody);
            ex.close();
        });
        other.start();
    }

    @AfterClass
    public static void tearDown() {
        server.stop();
        other.stop(0);
    }

    @Test
    public void standInAnswers() throws Exception {
        ConfigStore cfg = config(0);
        NetworkProbe p = new NetworkProbe(hosts(live));
        Recorder r = new Recorder();
        // A fresh login reports 0 money and a buy with no credit fails. After crediting 5, a buy
        // of 3 reports progress, and the next login reports 2, that is 5 minus 3.
        p.login(cfg, r, "tasks", "pw");
        assertEquals("onPayResult 0 登录成功", r.next());
        p.buy(cfg, r, "关卡激活", 1);
        assertEquals("购买失败", r.next());
        server.credit("tasks", 5);
        p.buy(cfg, r, "关卡激活", 3);
        assertTrue(r.next().startsWith("setProgress "));
        p.login(cfg, r, "tasks", "pw");
        assertEquals("onPayResult 2 登录成功", r.next());

        // setOrderInfo carries the order id and its message; splitting on spaces gives order[1]
        // and order[2] for the poll.
        p.recharge(cfg, r, "tasks", "pw", "card1", 10);
        String[] order = r.next().split(" ");
        assertEquals("setOrderInfo", order[0]);
        // The same order is polled twice: refused while the server rejects cards, then paid once
        // it accepts them. Acceptance is switched off again afterwards, so other tests still see
        // refusals.
        p.startFetch(order[1], order[2], r, cfg);
        assertEquals("充值失败", r.next());
        server.acceptCards(true);
        p.startFetch(order[1], order[2], r, cfg);
        assertEquals("onPayInfo 10 10 12 充值成功", r.next());
        server.acceptCards(false);

        // the update saves on its own thread: wait for it, so that no load here closes the store under that save
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        p.update(cfg, "unnamed", "1.0");
        // Threads present after update but not before are joined, up to ten seconds each.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!running.contains(t)) {
                t.join(10000);
            }
        }
        // A fresh store loaded from RMS must now hold the live host as its first setting.
        ConfigStore saved = new ConfigStore();
        saved.load();
        assertEquals("config saved from update.jsp", live, saved.settings[0].value);
    }

    @Test
    public void otherAnswers() throws Exception {
        ConfigStore cfg = config(0);
        NetworkProbe p = new NetworkProbe(hosts("127.0.0.1:" + other.getAddress().getPort()));
        Recorder r = new Recorder();
        // A 200 status with body int 0 makes login and recharge fail with no error suffix; a poll
        // reading 2 hands off to startWorker.
        otherCode = 200;
        otherBody = ints(0);
        p.login(cfg, r, "u", "pw");
        assertEquals("登录失败", r.next());
        p.recharge(cfg, r, "u", "pw", "card", 1);
        assertEquals("充值失败", r.next());
        otherBody = ints(2);
        p.startFetch("mz1", "x", r, cfg);
        assertEquals("startWorker", r.next());

        // A 500 status makes every task fail with the 500 suffix, even though the body now holds
        // two ints of 1.
        otherCode = 500;
        otherBody = ints(1, 1);
        allFail(p, cfg, r, "，错误500");
    }

    /** Login, buy, recharge and the status poll each report their failure with this ending. */
    static void allFail(NetworkProbe p, ConfigStore cfg, Recorder r, String why) throws Exception {
        p.login(cfg, r, "u", "pw");
        assertEquals("登录失败" + why, r.next());
        p.buy(cfg, r, "x", 1);
        assertEquals("购买失败" + why, r.next());
        p.recharge(cfg, r, "u", "pw", "card", 1);
        assertEquals("充值失败" + why, r.next());
        // The status poll reports its failure with the recharge message.
        p.startFetch("mz1", "x", r, cfg);
        assertEquals("充值失败" + why, r.next());
    }

    @Test
    public void noServer() throws Exception {
        // -1: the host probe finds none; 0: the request itself fails
        for (int index = -1; index <= 0; index++) {
            ConfigStore cfg = config(index);
            NetworkProbe p = new NetworkProbe(hosts(closed));
            // Both paths must end with the same connection-failure suffix.
            allFail(p, cfg, new Recorder(), "，联网失败");
        }
    }

    @Test
    public void probeChoosesReachableHost() throws Exception {
        ConfigStore cfg = config(-1);
        // With index -1 the probe passes over the closed first host and settles on index 1, which
        // is also saved, as the reload shows.
        NetworkProbe p = new NetworkProbe(hosts(closed, live));
        Recorder r = new Recorder();
        p.login(cfg, r, "probe", "pw");
        assertEquals("onPayResult 0 登录成功", r.next());
        assertEquals(1, cfg.hostIndex);
        ConfigStore saved = new ConfigStore();
        saved.load();
        assertEquals(1, saved.hostIndex);
    }

    @Test
    public void loginClosesItsConnection() throws Exception {
        // A bare socket plays the server, so the test sees exactly what the client sends and when
        // it closes.
        ServerSocket listener = new ServerSocket(0);
        NetworkProbe p = new NetworkProbe(hosts("127.0.0.1:" + listener.getLocalPort()));
        Recorder r = new Recorder();
        p.login(config(0), r, "u", "pw");
        Socket socket = listener.accept();
        InputStream in = socket.getInputStream();
        String head = "";
        // Reads byte by byte until the blank line that ends the headers.
        while (!head.endsWith("\r\n\r\n")) {
            head += (char) in.read();
        }
        // Content-Length is taken from the head case-insensitively, and that many body bytes are
        // drained before answering.
        int length = Integer.parseInt(head.replaceAll("(?is).*content-length: *(\\d+).*", "$1"));
        new DataInputStream(in).readFully(new byte[length]);
        // the server would keep the connection for a minute: only the task's own close ends it
        socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 4\r\nKeep-Alive: timeout=60\r\n\r\n".getBytes());
        // Body int 0 makes the login fail, as with the other server.
        socket.getOutputStream().write(ints(0));
        assertEquals("登录失败", r.next());
        socket.setSoTimeout(5000);
        // read returns -1 within the 5-second timeout only if the client closed its end; a timeout
        // throws instead.
        assertEquals(-1, in.read());
        socket.close();
        listener.close();
    }

    static ConfigStore config(int hostIndex) {
        // Loads the saved config and overrides only hostIndex, without saving it back.
        ConfigStore cfg = new ConfigStore();
        cfg.load();
        cfg.hostIndex = hostIndex;
        return cfg;
    }

    static KeyValue[] hosts(String... values) throws Exception {
        KeyValue[] settings = new KeyValue[values.length];
        for (int i = 0; i < values.length; i++) {
            // Each entry is written as two encoded UTF strings, key then value, and read back
            // through KeyValue's stream constructor.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(StringCodec.encode("host"));
            out.writeUTF(StringCodec.encode(values[i]));
            settings[i] = new KeyValue(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        }
        return settings;
    }

    static byte[] ints(int... values) throws Exception {
        // Writes big-endian 4-byte ints: ints(0) gives four zero bytes and ints(1, 1) gives eight.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int v : values) {
            out.writeInt(v);
        }
        return bytes.toByteArray();
    }

    /** Records the callbacks the tasks make. */
    static final class Recorder extends PayController {
        /**
         * An unbounded queue, filled from the task threads and drained by next in arrival order.
         */
        final LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<String>();

        Recorder() {
            super(null, null);
        }

        String next() throws InterruptedException {
            // Waits up to 15 seconds; a null result fails the test with no callback.
            String call = calls.poll(15, TimeUnit.SECONDS);
            assertNotNull("no callback", call);
            return call;
        }

        void onPayResult(int money, String message) { calls.add("onPayResult " + money + " " + message); }
        void setProgress(int orderId) { calls.add("setProgress " + orderId); }
        void setOrderInfo(String orderId, String message) { calls.add("setOrderInfo " + orderId + " " + message); }
        void onPayInfo(int a, int b, int c, String message) { calls.add("onPayInfo " + a + " " + b + " " + c + " " + message); }
        void startWorker() { calls.add("startWorker"); }
        /**
         * The three text callbacks queue only their text, so failures compare as plain messages,
         * as in allFail.
         */
        void showError(String text) { calls.add(text); }
        void showMessage(String text) { calls.add(text); }
        void showNotice(String text) { calls.add(text); }
    }
}
