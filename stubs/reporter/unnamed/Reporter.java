package unnamed;

/**
 * 统计服务的替身（stand-in）：原 SDK 把统计上报到一个统计服务，
 * 这里只把上报的内容打印到标准输出。
 */
public final class Reporter {

    private static Reporter instance;

    public static synchronized Reporter getInstance() {
        if (instance == null) {
            instance = new Reporter();
        }
        return instance;
    }

    public void send(String payload) {
        System.out.println("Reporter: " + payload);
    }
}
