/*
 * Waits 20 seconds (20000 ms), then asks the owner's pay client to start a fetch with the
 * callback's order id and message and the owner's order state. An interrupt only cuts the wait
 * short; the fetch still starts.
 */
package unnamed;

public final class DelayedCallTask implements Runnable {

	private final PayController owner;
    private final PayController callback;

    public DelayedCallTask(PayController owner, PayController callback) {
        this.owner = owner;
        this.callback = callback;
    }

    public void run() {
        try {
            Thread.sleep(20000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        PayController.getPayClient(owner).startFetch(PayController.getOrderId(callback),
        		PayController.getMessage(callback), callback, PayController.getOrderState(owner));
    }
}
