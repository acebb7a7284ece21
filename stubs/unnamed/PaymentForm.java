package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the vendor's payment SDK form (used by d_setDangleZifei); the SDK is not available
 * here. It takes no payment: it says so, and its only command reports a failed (unpaid) payment
 * to the listener. It never reports a payment as made.
 */
public class PaymentForm extends Form implements CommandListener {
	private PaymentListener listener;

	public PaymentForm(MIDlet midlet, Displayable back, String appId,
			String channelId, String arg4, String arg5, int money,
			String productId, String smsPort, String extra) {
		super("支付");
		append("支付服务不可用，未扣费。");
		addCommand(new Command("返回", Command.BACK, 1));
		setCommandListener(this);
	}

	public void setListener(PaymentListener listener) {
		this.listener = listener;
	}

	public void commandAction(Command c, Displayable d) {
		listener.onPayResult(false);
	}
}
