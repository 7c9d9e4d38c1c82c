/*
 * Callback interface that receives a ResultListener as the outcome of a request.
 */
package cn.mibetia.gamecenter.api;

public interface DataCallback {
	public void onResult(ResultListener result);
}
