package cn.mibetia.gamecenter.open;

import java.util.List;

/**
 * 数据提供接口回调
 */
public interface EWanPublicAdDataListener {
	
	/**
	 * 回调广告相关数据
	 */
	public void callback(List<EWanAdItem> list);
}
