/*
 * Common base for every response, holding a status and an error code. Both are 0 until set, so an
 * unfilled response never reports the success status.
 */
package cn.mibetia.gamecenter.response;

/**
 * 接口返回：状态（200为成功）和错误码
 */
public class BaseResponse {
	private int status;
	private int errorCode;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
