/*
 * Shows text in a short toast; call it from a thread with a Looper.
 */
package com.bridetra.platform.util;

import android.content.Context;
import android.widget.Toast;

public class ToastFactory {
	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
