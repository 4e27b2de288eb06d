package com.baidu.platformsdk;

/**
 * Stand-in for the platform's sign-in and pay service, which can't be had here. It answers not
 * signed in and unpaid; only a test's own call to setSignedIn or setPaid changes that.
 */
public final class PlatformService {
	private static boolean signedIn;
	private static boolean paid;

	private PlatformService() {
	}

	public static void setSignedIn(boolean value) {
		signedIn = value;
	}

	public static void setPaid(boolean value) {
		paid = value;
	}

	public static boolean login() {
		return signedIn;
	}

	public static boolean pay(PayOrderInfo info) {
		return paid && info != null;
	}
}
