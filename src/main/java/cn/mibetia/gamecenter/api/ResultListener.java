package cn.mibetia.gamecenter.api;

/**
 * Three no-argument hooks; they signal progress only and carry no result data.
 */
public interface ResultListener {

	public void onBegin();

	public void onSuccess();

	public void onEnd();
}
