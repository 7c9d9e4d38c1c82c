/*
 * Receives either the raw reply text with a model object, or a transport error with its code.
 */
package cn.mibetia.gamecenter.api;

public interface ResponseListener {

	public void onResponse(String ret, Object model);

	public void onError(int errorCode, Exception ex);
}
