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
        PayMidlet ml = this;
        Form form;
        Command PAY = null;
        Command EXIT = null;
        form = new Form("游戏界面");
        // 输入要支付的金额，默认1，只允许输入数字
        TextField text = new TextField("要支付的金额：", "1", 9, TextField.NUMERIC);
        form.append(text);
        PAY = new Command("支付", Command.OK, 1);
        EXIT = new Command("退出", Command.CANCEL, 1);
        form.addCommand(PAY);
        form.addCommand(EXIT);
        MenuListener listener = new MenuListener(PAY, ml, form, text, EXIT);
        form.setCommandListener(listener);
        display.setCurrent(form);
    }
    public void pauseApp() {
    }
    public void destroyApp(boolean unconditional) {
    }
}
