/*
 * Callback contract with three parameterless outcomes: no more data, success, failure.
 */
package cn.mibetia.gamecenter.api;

public interface ResultListener {

	public void onNoMore();

	public void onSuccess();

	public void onFailed();
}
