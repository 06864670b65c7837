/*
 * Builds a payment screen with a numeric amount field and Pay and Exit commands, then hands those
 * widgets and the midlet itself to MenuListener, which receives the form's command events.
 */
package peltevel;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.MenuListener;

public class PayMidlet extends MIDlet {

    public void startApp() {
        Display display = Display.getDisplay(this);
        Form form = new Form("游戏界面");
        // 输入要支付的金额，默认1，只允许输入数字
        TextField text = new TextField("要支付的金额：", "1", 9, TextField.NUMERIC);
        form.append(text);
        Command pay = new Command("支付", Command.OK, 1);
        Command exit = new Command("退出", Command.CANCEL, 1);
        form.addCommand(pay);
        form.addCommand(exit);
        // The listener is attached before the form is shown, so commands pressed on the visible
        // form reach it.
        MenuListener listener = new MenuListener(pay, this, form, text, exit);
        form.setCommandListener(listener);
        display.setCurrent(form);
    }
    public void pauseApp() {
    }
    public void destroyApp(boolean unconditional) {
    }
}
