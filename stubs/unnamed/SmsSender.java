package unnamed;

/**
 * STAND-IN for the phone's SMS billing behind SmsWindow.send(); the billing service is not
 * available here. It sends nothing and always answers unpaid. Nothing in the game sets paid; only
 * test code may switch it to true.
 */
public class SmsSender {
	public static boolean paid = false;

	/**
	 * True when the purchase of item was paid.
	 */
	public static boolean send(int item) {
		return paid;
	}
}
