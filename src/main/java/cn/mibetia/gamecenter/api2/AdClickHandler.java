/*
 * Dispatches a tapped ad item. A null item is only logged. Otherwise the click is reported first,
 * and then the item's totype picks the action: 1 starts a download, 2 initialises the SDK and
 * opens the game center screen, 3 opens that game's details screen. Any other value is logged as
 * an error. positionOfAdType converts the item's ad type into the entry position passed to
 * GameCenterSdk.init.
 */
package cn.mibetia.gamecenter.api2;

import android.content.Context;
import android.content.Intent;

import cn.mibetia.gamecenter.activity.GameCenterActivity;
import cn.mibetia.gamecenter.activity.GameDetailsActivity;
import cn.mibetia.gamecenter.addownload.AdDownloadManager;
import cn.mibetia.gamecenter.config.EntryType;
import cn.mibetia.gamecenter.config.GameCenterSdk;
import cn.mibetia.gamecenter.open.EWanAdItem;
import cn.mibetia.gamecenter.open.EntryPositionType;
import cn.mibetia.gamecenter.util.Logger;

public class AdClickHandler {

	public static final String TAG = AdClickHandler.class.getSimpleName();
	
	/**
	 * 广告点击统一处理方法  
	 */
	public static void handleAdClick(Context context, String appid, EWanAdItem item) {
		if (item == null) {
			Logger.e(TAG, "item 为空");
			return;
		}
		// 上报点击统计
		ApiRequests.reportAdClick(context, item, 1);
		if (item.getTotype() == 1) {
			// 下载
			AdDownloadManager.getInstance(context).download(item);
		} else if (item.getTotype() == 2) {
			// 打开游戏中心页面
			GameCenterSdk.init(context, appid, positionOfAdType(item.getAdType()));
			Intent intent = new Intent(context, GameCenterActivity.class);
			// NEW_TASK is required when starting an activity from a non-Activity context.
			// CLEAR_TOP reuses an existing instance of the screen instead of stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("GameCenterActivity_isShowBackBtn_Tag", true);
			intent.putExtra("is_close_activity_when_error", true);
			context.startActivity(intent);
		} else if (item.getTotype() == 3) {
			// 打开游戏详情页面
			Intent intent = new Intent(context, GameDetailsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("is_details_from_ad_activity", true);
			intent.putExtra("ewan_game_id", item.getGameid());
			intent.putExtra("ewan_image_id", item.getMid());
			intent.putExtra("ewan_packet_id", item.getPacketid());
			context.startActivity(intent);
		} else {
			Logger.e(TAG, "错误的跳转标识");
		}
	}

	/**
	 * adType 是 EntryType 的id（书城Banner 8、榜单 9、游戏页 10），同名的入口位置id不同（12、13、14），按名称对应
	 */
	private static EntryPositionType positionOfAdType(int adType) {
		// Matches by id first and then by enum name. For example, an adType equal to one
		// EntryType's id returns the EntryPositionType with that same constant name. If no type
		// has that id, or no position shares its name, the result is Common.
		for (EntryType type : EntryType.values()) {
			if (EntryType.toId(type) == adType) {
				for (EntryPositionType position : EntryPositionType.values()) {
					if (position.name().equals(type.name())) {
						return position;
					}
				}
			}
		}
		return EntryPositionType.Common;
	}
}
