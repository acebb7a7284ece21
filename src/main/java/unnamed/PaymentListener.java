package unnamed;

import comm.game.KGameApp;

import javax.microedition.lcdui.Display;

/**
 * Told the outcome of the payment form shown by d_setDangleZifei. It stores the outcome where
 * d_isSendOK reads it, resumes the script paused for the payment once, and shows the game again.
 */
public class PaymentListener {
	private MapScene scene;

	public PaymentListener(MapScene scene) {
		this.scene = scene;
	}

	public void onPayResult(boolean paid) {
		SmsWindow.sendOk = paid ? 1 : 0;

		if (SmsWindow.pendingThread != -1) {
			GameController.scriptEngine.resume(SmsWindow.pendingThread);
			SmsWindow.pendingThread = -1;
		}

		Display.getDisplay(KGameApp.instance).setCurrent(GameCanvas.getInstance());
	}
}
