/*
 * Probes one host by index on its own thread and records the outcome in a shared results array: 1
 * when the probe succeeded, 2 when it did not. Slots this task has not written yet keep whatever
 * value they held before.
 */
package unnamed;

/**
 * 连接检查任务
 */
public final class ConnectCheckTask implements Runnable {

    private final NetworkProbe manager;
    private final int[] results;
    private final int index;

    public ConnectCheckTask(NetworkProbe manager, int[] results, int index) {
        this.manager = manager;
        this.results = results;
        this.index = index;
    }

    public final void run() {

        // 是否可以访问
        if (NetworkProbe.probeHostOf(manager, index)) {
            // 可以访问
            results[index] = 1;
        }
        else {
            // 不可访问
            results[index] = 2;
        }
    }
}
