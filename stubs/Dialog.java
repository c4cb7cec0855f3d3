import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS-billing service's payment screen. It shows the title and text it is given
 * and takes the player's answer, but sends nothing, so every answer is unpaid; only a test's own
 * call to answerNextPaid makes the next answer paid. The answer goes to the game once, and the
 * game canvas is shown again.
 */
public final class Dialog extends Form implements CommandListener {
    private static boolean nextAnswerPaid;

    final Command pay = new Command("确定", Command.OK, 1);
    final Command cancel = new Command("返回", Command.BACK, 1);
    private final MIDlet midlet;
    private final GameCanvas canvas;
    private GameCanvas listener;
    private boolean answered;

    /**
     * The codes, the price and the service number are the billing service's; this stand-in keeps
     * none of them.
     */
    public Dialog(MIDlet midlet, GameCanvas canvas, String product, String channel, Object extra,
            Object extra2, int price, String title, String text, String phone) {
        super(title);
        this.midlet = midlet;
        this.canvas = canvas;
        append(text);
        addCommand(pay);
        addCommand(cancel);
        setCommandListener(this);
    }

    public void attach(GameCanvas listener) {
        this.listener = listener;
    }

    /** For tests: the next answer given counts as paid. */
    static void answerNextPaid() {
        nextAnswerPaid = true;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (answered) {
            return;
        }
        answered = true;
        boolean paid = nextAnswerPaid;
        nextAnswerPaid = false;
        listener.onPaymentResult(paid);
        Display.getDisplay(midlet).setCurrent(canvas);
    }
}
