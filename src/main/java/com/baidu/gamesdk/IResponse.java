/*
 * Callback contract through which the SDK reports a result code, its text and extra data.
 */
package com.baidu.gamesdk;

/**
 * The game's callback for login, account change, pay and the float view.
 */
public interface IResponse<T> {
	void onResponse(int resultCode, String resultDesc, T extraData);
}
