/*
 * Handles the pay demo form's two commands. Pay records the amount field's text, then starts an
 * activation task and a report task, each on its own thread. Both tasks reach this listener's
 * private fields only through the static getters. Exit calls destroyApp when the MIDlet is a
 * PayMidlet, then notifyDestroyed.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import peltevel.PayMidlet;

/**
 * 支付演示界面的菜单：支付、退出
 */
public final class MenuListener implements CommandListener {

    private final Command pay;
    private final MIDlet midlet;
    private final Form form;
    private final TextField amount;
    private final Command exit;
    // 上报的内容：输入的金额
    private String payload;

    public MenuListener(Command pay, MIDlet midlet, Form form, TextField amount, Command exit) {
        this.pay = pay;
        this.midlet = midlet;
        this.form = form;
        this.amount = amount;
        this.exit = exit;
    }

    static TextField getAmountField(MenuListener l) {
        return l.amount;
    }

    static MIDlet getMidlet(MenuListener l) {
        return l.midlet;
    }

    static Form getForm(MenuListener l) {
        return l.form;
    }

    static String getPayload(MenuListener l) {
        return l.payload;
    }

    public void commandAction(Command c, Displayable d) {
        if (c == pay) {
            // The payload is stored before either thread starts, so both tasks read the amount as
            // it was when Pay was pressed, unless Pay is pressed again.
            payload = amount.getString();
            new Thread(new LevelActivateTask(this)).start();
            new Thread(new ReportTask(this)).start();
        } else if (c == exit) {
            // MIDlet.destroyApp 是 protected，PayMidlet 的是 public
            if (midlet instanceof PayMidlet) {
                ((PayMidlet) midlet).destroyApp(true);
            }
            midlet.notifyDestroyed();
        }
    }
}
