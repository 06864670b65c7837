/*
 * Runs one payment as a step machine guarded by this object's monitor. activate starts the login
 * and waits until step is DONE. Network tasks report through synchronized callbacks, and each
 * callback acts only in its own step, so late or repeated results are dropped. A sufficient
 * balance leads straight to buying; otherwise a card number is asked for, recharged, polled until
 * credited, then the purchase is made. finish records the outcome and wakes activate, which shows
 * the end text, returns to the caller's screen and starts the config update after the first
 * payment.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * 支付流程：登录，余额足够则购买，否则充值后再购买。各联网任务的结果回调到这里。
 */
public class PayController implements CommandListener {

    // 流程步骤
    private static final int DONE = 0;
    private static final int LOGIN = 1;
    private static final int CARD = 2;
    private static final int RECHARGE = 3;
    private static final int WAIT = 4;
    private static final int BUY = 5;
    // 结束时提示显示的时间
    private static final int SHOW_TIME = 2000;

    private final NetworkProbe payClient;
    private final ConfigStore config;
    private String orderId;
    private String message;

    private final Command okCommand = new Command("确定", Command.OK, 1);
    private final Command cancelCommand = new Command("取消", Command.CANCEL, 1);
    private Display display;
    private PayCanvas canvas;
    private TextField cardField;
    private int price;
    private String title;
    private int step = DONE;
    private boolean paid;
    private String endText;
    private boolean updated;

    public PayController(ConfigStore config, NetworkProbe payClient) {
        this.config = config;
        this.payClient = payClient;
    }

    static NetworkProbe getPayClient(PayController c) {
        return c.payClient;
    }

    static String getOrderId(PayController c) {
        return c.orderId;
    }

    static String getMessage(PayController c) {
        return c.message;
    }

    static ConfigStore getOrderState(PayController c) {
        return c.config;
    }

    /** 支付 price，完成后回到 back；成功返回true。阻塞到流程结束。 */
    public boolean activate(MIDlet m, Displayable back, int price, String title, int type) {
        // The display is fetched outside the lock. Everything from setup to the end of waiting
        // holds the monitor, so no callback can change step before the wait begins.
        display = Display.getDisplay(m);
        synchronized (this) {
            this.price = price;
            this.title = title;
            canvas = show("正在登录...", null);
            step = LOGIN;
            payClient.login(config, this, config.currentRoute.accountName,
                    config.currentRoute.password);
            while (step != DONE) {
                try {
                    // wait releases the monitor, letting callbacks and commands run. The loop
                    // re-checks step because a wake-up alone does not mean DONE.
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        canvas.setResultCode(paid ? 1 : 0);
        // A null end text, as after a cancel, skips both the message and the 2-second pause.
        if (endText != null) {
            canvas.setText(endText);
            try {
                Thread.sleep(SHOW_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        display.setCurrent(back);
        // 第一次支付后更新配置
        if (!updated) {
            updated = true;
            String name = m.getAppProperty("MIDlet-Name");
            String version = m.getAppProperty("MIDlet-Version");
            // Without a MIDlet-Name property the class's package name is used; for example,
            // peltevel.PayMidlet gives peltevel. A class with no package keeps its whole name.
            if (name == null) {
                name = m.getClass().getName();
                if (name.lastIndexOf('.') > 0) {
                    name = name.substring(0, name.lastIndexOf('.'));
                }
            }
            payClient.update(config, name, version == null ? "1.0" : version);
        }
        return paid;
    }

    public boolean startPay(MIDlet m, Displayable back, int amount, String title, int type) {
        return activate(m, back, amount, title, type);
    }

    public synchronized void commandAction(Command c, Displayable d) {
        // Cancel ends the flow from any active step, with no end text. A network task still
        // running then finds the step changed, and its callback does nothing.
        if (c == cancelCommand && step != DONE) {
            finish(false, null);
        } else if (c == okCommand && step == CARD) {
            String card = cardField.getString().trim();
            // On a blank card number the step stays CARD and a prompt is shown, so OK can be
            // pressed again.
            if (card.length() == 0) {
                canvas.setText("请输入充值卡号");
                return;
            }
            // The OK command is removed and the step moves to RECHARGE before the request, so a
            // second OK cannot submit the card twice. The recharge asks for the full price, not
            // the shortfall.
            canvas.removeCommand(okCommand);
            canvas.setText("正在充值...");
            step = RECHARGE;
            payClient.recharge(config, this, config.currentRoute.accountName,
                    config.currentRoute.password, card, price);
        }
    }

    // 登录成功
    synchronized void onPayResult(int money, String message) {
        if (step != LOGIN) {
            return;
        }
        String text = message + "\n余额：" + money;
        // For example, a balance of 4 against a price of 4 buys at once, while 3 asks for a card.
        if (money >= price) {
            canvas.setText(text + "\n正在购买...");
            step = BUY;
            payClient.buy(config, this, title, price);
        } else {
            cardField = new TextField("充值卡号：", "", 32, TextField.ANY);
            canvas = show(text + "\n余额不足，请输入充值卡号", cardField);
            step = CARD;
        }
    }

    // 显示新的支付界面：界面显示时，输入框才得到焦点
    private PayCanvas show(String text, TextField field) {
        PayCanvas form = new PayCanvas(title);
        form.setText(text);
        if (field != null) {
            form.append(field);
            form.addCommand(okCommand);
        }
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
        return form;
    }

    // 充值订单已提交，20秒后查询状态
    synchronized void setOrderInfo(String orderId, String message) {
        if (step != RECHARGE) {
            return;
        }
        this.orderId = orderId;
        this.message = message;
        canvas.setText(message);
        canvas.startWaiting();
        step = WAIT;
        // The order id and message are stored before the delayed task starts, so the order query
        // can read them through the static getters.
        new Thread(new DelayedCallTask(this, this)).start();
    }

    // 订单未完成，再次查询
    synchronized void startWorker() {
        // Because rescheduling happens only in WAIT, polling stops once the flow has been
        // cancelled or has failed.
        if (step == WAIT) {
            new Thread(new DelayedCallTask(this, this)).start();
        }
    }

    // 充值完成，购买
    synchronized void onPayInfo(int amount, int credited, int balance, String message) {
        if (step != WAIT) {
            return;
        }
        canvas.setText(message + "\n正在购买...");
        step = BUY;
        payClient.buy(config, this, title, price);
    }

    // 购买成功
    synchronized void setProgress(int orderId) {
        if (step == BUY) {
            finish(true, "购买成功");
        }
    }

    // 购买失败
    synchronized void showError(String text) {
        if (step == BUY) {
            finish(false, text);
        }
    }

    // 登录失败
    synchronized void showMessage(String text) {
        if (step == LOGIN) {
            finish(false, text);
        }
    }

    // 充值失败
    synchronized void showNotice(String text) {
        // A failure can come from submitting the card or from a later status query, so both steps
        // accept it.
        if (step == RECHARGE || step == WAIT) {
            finish(false, text);
        }
    }

    private void finish(boolean ok, String text) {
        step = DONE;
        paid = ok;
        endText = text;
        // Always called with the monitor held. notifyAll wakes activate's wait loop, which now
        // sees DONE.
        notifyAll();
    }
}
