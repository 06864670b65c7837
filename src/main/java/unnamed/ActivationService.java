/*
 * Builds the single PayController the first time it is requested. It loads a ConfigStore, then
 * passes it to the controller together with a NetworkProbe built from the same settings.
 * Synchronization keeps concurrent first calls from building two.
 */
package unnamed;

/**
 * 支付入口：第一次使用时读取配置（/test.txt，再读RMS中的副本），创建唯一的PayController。
 * 配置更新（update.jsp）在第一次支付结束后进行，见 PayController.activate。
 */
public final class ActivationService {

    private static PayController instance;

    public static synchronized PayController getInstance() {
        if (instance == null) {
            ConfigStore config = new ConfigStore();
            config.load();
            instance = new PayController(config, new NetworkProbe(config.settings));
        }
        return instance;
    }
}
