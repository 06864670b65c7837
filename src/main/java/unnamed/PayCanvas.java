/*
 * A Form with one info line that PayController rewrites as the payment proceeds. While an order is
 * awaited, four more lines are appended, and an OrderStatusTask thread is given them along with
 * this form. The outcome field is volatile, so a write from one thread is seen by other threads
 * that read it through the static getter.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * 支付界面：提示信息，以及等候订单时的计时和状态
 */
public final class PayCanvas extends Form {

    // -1 处理中，1 成功，0 失败
    private volatile int resultCode = -1;
    private final StringItem infoItem = new StringItem(null, "");

    public PayCanvas(String title) {
        super(title);
        append(infoItem);
    }

    static int getResultCode(PayCanvas canvas) {
        return canvas.resultCode;
    }

    void setResultCode(int code) {
        resultCode = code;
    }

    void setText(String text) {
        infoItem.setText(text);
    }

    /** 显示等候界面，开始计时 */
    void startWaiting() {
        StringItem timer = new StringItem(null, "");
        StringItem status = new StringItem(null, "");
        StringItem submit = new StringItem(null, "");
        StringItem wait = new StringItem(null, "");
        append(timer);
        append(status);
        append(submit);
        append(wait);
        new Thread(new OrderStatusTask(timer, this, status, submit, wait)).start();
    }
}
