package com.tencent.mm.sdk.modelbase;

/** Stand-in for the WeChat SDK (a billing service that can't be had here): WeChat's answer. */
public class BaseResp {
	public int errCode;
	public String errStr;
	private final int type;

	public BaseResp(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
