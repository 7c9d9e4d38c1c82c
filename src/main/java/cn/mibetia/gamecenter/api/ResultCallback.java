package cn.mibetia.gamecenter.api;

import cn.mibetia.gamecenter.response.BaseResponse;

/**
 * Final outcome of a parsed request: a BaseResponse on success, or a code with a message.
 */
public interface ResultCallback {

	public void onSuccess(BaseResponse result);

	public void onError(int errorCode, String message);
}
