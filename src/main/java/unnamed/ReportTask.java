/*
 * Sends the payload taken from the listener through the shared Reporter instance when run.
 */
package unnamed;

public final class ReportTask implements Runnable {
    private final MenuListener listener;

    public ReportTask(MenuListener listener) {
        this.listener = listener;
    }

    public final void run() {
        Reporter.getInstance().send(MenuListener.getPayload(this.listener));
    }
}
