/*
 * Switches the game canvas to state 98 or 99, the prompts shown before visiting more games or
 * exiting. The lazily created single instance holds no state.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * 主菜单第 4、5 项：打开游戏自带的“访问游戏频道”与“退出游戏”提示。
 */
public final class MenuLinks {

    private static MenuLinks instance;

    public static MenuLinks getInstance() {
        if (instance == null) {
            instance = new MenuLinks();
        }
        return instance;
    }

    public void openMoreGames(MIDlet midlet) {
        iApp.gameCanvas.setState((byte) 98);
    }

    public void openExitPrompt(MIDlet midlet) {
        iApp.gameCanvas.setState((byte) 99);
    }
}
