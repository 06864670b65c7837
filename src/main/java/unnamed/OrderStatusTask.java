/*
 * Fills in progress labels on a form until another thread sets the PayCanvas result code to
 * anything other than -1, checking every 50 ms. The counter time goes up once per check, so 20
 * checks count as one second on timerItem. At 200, 400 and 600 checks, roughly 10, 20 and 30
 * seconds, it sets the status, submit and wait labels in turn. Sleep can run longer than asked, so
 * the seconds shown are approximate.
 */
package unnamed;

import javax.microedition.lcdui.StringItem;

public final class OrderStatusTask implements Runnable {

	private final StringItem timerItem;
    private final PayCanvas waiter;
    private final StringItem statusItem;
    private final StringItem submitItem;
    private final StringItem waitItem;

    public OrderStatusTask(StringItem timerItem,
    		PayCanvas waiter, StringItem statusItem, StringItem submitItem,
            StringItem waitItem) {
        this.timerItem = timerItem;
        this.waiter = waiter;
        this.statusItem = statusItem;
        this.submitItem = submitItem;
        this.waitItem = waitItem;
    }

    public void run() {
        int time = 0;
        int seconds = 0;
        timerItem.setText("0秒");
        while (PayCanvas.getResultCode(waiter) == -1) {
            if (time == 200) {
                statusItem.setText("正在处理订单...");
            } else if (time == 400) {
                submitItem.setText("正在提交订单...");
            } else if (time == 600) {
                waitItem.setText("等候充值完成...");
            }
            time++;
            // time / 20 changes once every 20 checks; for example, time 40 gives 2. So the label
            // is rewritten only when the whole-second count changes.
            if (time / 20 != seconds) {
                seconds = time / 20;
                timerItem.setText("" + seconds + "秒");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
