package unnamed;

public final class ReportTask implements Runnable {
    private final MenuListener service;

    public ReportTask(MenuListener service) {
        this.service = service;
    }

    public final void run() {
        Reporter.getInstance().send(MenuListener.getPayload(this.service));
    }
}
