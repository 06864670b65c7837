/*
 * Starts a "level activation" payment through the ActivationService controller, taking the amount
 * from the listener's text field and passing along the listener's midlet and form.
 */
package unnamed;

public final class LevelActivateTask implements Runnable {

    private final MenuListener itemListener;

    public LevelActivateTask(MenuListener itemListener) {
        this.itemListener = itemListener;
    }

    public void run() {
        try {
            PayController payManager = ActivationService.getInstance();
            // Text that is not a number makes parseInt throw NumberFormatException. The catch
            // below prints it, so no payment starts.
            int money = Integer.parseInt(MenuListener
                    .getAmountField(this.itemListener).getString());

            payManager.startPay(MenuListener.getMidlet(itemListener),
                    MenuListener.getForm(itemListener), money, "关卡激活", 0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
