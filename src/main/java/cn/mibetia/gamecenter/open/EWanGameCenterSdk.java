/*
 * Static entry points for a host app: open the game center screen, load the ad list of one of
 * three placements, report an ad click and load an ad image. Every ad load runs in a fixed order.
 * requestAdConfig re-initialises GameCenterSdk and fetches login info, and only when that succeeds
 * does fetchAdData look in DataCache for that placement, falling back to a network request. A
 * listener receives the list, or null on any error, and a null listener is simply skipped.
 * adClickEvent reads GameCenterSdk.appId, so it relies on an earlier init made by entryGameCenter
 * or an ad load.
 */
package cn.mibetia.gamecenter.open;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import cn.mibetia.gamecenter.activity.GameCenterActivity;
import cn.mibetia.gamecenter.config.EntryType;
import cn.mibetia.gamecenter.config.GameCenterSdk;
import cn.mibetia.gamecenter.api.ResultCallback;
import cn.mibetia.gamecenter.api2.AdClickHandler;
import cn.mibetia.gamecenter.api2.AdImageLoader;
import cn.mibetia.gamecenter.api2.ApiRequests;
import cn.mibetia.gamecenter.api2.DataCache;
import cn.mibetia.gamecenter.response.AdResponse;
import cn.mibetia.gamecenter.response.BaseResponse;

public class EWanGameCenterSdk {
	
	private static final String TAG = EWanGameCenterSdk.class.getSimpleName();
	
	/**
	 * Same as the three-argument form with the entry type fixed to Account.
	 */
	public static void entryGameCenter(Context context, String appid) {
		GameCenterSdk.init(context, appid, EntryPositionType.Account);
        Intent intent = new Intent(context, GameCenterActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context such as an
        // application context, and CLEAR_TOP reuses a running GameCenterActivity by clearing any
        // activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("GameCenterActivity_isShowBackBtn_Tag", true);
        intent.putExtra("is_close_activity_when_error", true);
        intent.putExtra("is_need_report_entry_position", true);
        // The entry position is sent as the decimal string of the enum's id, so Account becomes
        // "11".
        intent.putExtra("entry_position", String.valueOf(EntryPositionType.getId(EntryPositionType.Account)));
        context.startActivity(intent);
    }

    /**
     * A null entryType still yields a valid extra, because EntryPositionType.getId(null) falls
     * back to Common, giving "1".
     */
    public static void entryGameCenter(Context context, String appid, EntryPositionType entryType) {
        GameCenterSdk.init(context, appid, entryType);
        Intent intent = new Intent(context, GameCenterActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("GameCenterActivity_isShowBackBtn_Tag", true);
        intent.putExtra("is_close_activity_when_error", true);
        intent.putExtra("is_need_report_entry_position", true);
        intent.putExtra("entry_position", String.valueOf(EntryPositionType.getId(entryType)));
        context.startActivity(intent);
    }
    
    /**
     * 广告点击事件统计接口
     * @param context
     * @param item 广告数据
     */
    public static void adClickEvent(Context context, EWanAdItem item){
    	// The app id comes from the static field that the last GameCenterSdk.init call stored, not
    	// from a parameter.
    	AdClickHandler.handleAdClick(context, GameCenterSdk.appId, item);
    }
    
    /**
     * 获取榜单页广告数据列表
     * @param context 上下文参数
     * @param appid 渠道ID
     * @param listener 广告数据回调
     */
    public static void getRankAdData(Context context, String appid, EWanPublicAdDataListener listener){
    	loadAdData(context, appid, EntryType.Ranking, listener);
    }
    
    /**
     * 获取书城页广告数据列表
     * @param context 上下文参数
     * @param appid 渠道ID
     * @param listener 广告数据回调
     */
    public static void getBookCityBannerAdData(Context context,
			String appid, EWanPublicAdDataListener listener) {
    	loadAdData(context, appid, EntryType.BookCityBanner, listener);
	}
    
    /**
     * 获取游戏页广告数据列表
     * @param context 上下文参数
     * @param appid 渠道ID
     * @param listener 广告数据回调
     */
	public static void getLeftListAdData(Context context, String appid,
			EWanPublicAdDataListener listener) {
		loadAdData(context, appid, EntryType.LeftList, listener);
	}
	
	/**
	 * Runs the two-step load: a config request, then the cached or remote ad fetch for adType. A
	 * failure in the first step reaches the listener as null and skips the fetch entirely.
	 */
	private static void loadAdData(final Context context, String appid, 
			final EntryType adType, final EWanPublicAdDataListener listener){
		requestAdConfig(context, appid, new ResultCallback() {
			
			@Override
			public void onSuccess(BaseResponse response) {
				// The login-info response itself is ignored; only success or failure decides
				// whether the fetch runs.
				fetchAdData(context, adType, listener);
			}
			
			@Override
			public void onError(int errorCode, String message) {
				if(listener != null){
					listener.callback(null);
				}
			}
		});
	}
	
	private static void fetchAdData(Context context, EntryType type,
			final EWanPublicAdDataListener listener) {
		// The same numeric id serves as both the cache key and the request parameter, so both stay
		// keyed to one placement.
		int adstype = EntryType.toId(type);
		AdResponse ad = DataCache.getInstance().getAd(adstype);
		// A cache hit calls the listener right away inside the config callback, with no second
		// network request.
		if(ad != null){
			if(listener != null){
				listener.callback(ad.getAdItems());
			}
		}else{
			ApiRequests.requestAdsType(context, adstype, new ResultCallback() {
				
				@Override
				public void onSuccess(BaseResponse response) {
					if(listener != null){
						// The success response of requestAdsType is cast to AdResponse, and the
						// cast runs only when a listener is present.
						AdResponse resp = (AdResponse) response;
						listener.callback(resp.getAdItems());
					}
				}
				
				@Override
				public void onError(int errorCode, String message) {
					if(listener != null){
						listener.callback(null);
					}
				}
			});
		}
	}
	
	/**
     * 请求广告配置
     * @param context 上下文环境
     * @param appid 渠道ID
     * @param listener 回调
     */
    private static void requestAdConfig(Context context, String appid, final ResultCallback listener){
    	// Init is always done with Common here, whatever placement is being loaded, so it replaces
    	// any entry type set by an earlier entryGameCenter call.
    	GameCenterSdk.init(context, appid, EntryPositionType.Common);
    	ApiRequests.getLoginInfo(context, listener);
    }
	
    /**
     * 获取单张图片
     * @param context 上下文参数
     * @param tag 数据标记
     * @param url 图片的下载地址链接
     * @param listener 图片回调
     */
	public static void getImageBitmap(Context context, String tag,
			String url, getImageListener listener) {
		// The tag and url are passed back unchanged with the bitmap, so a caller with several
		// loads in flight can match each result to its request.
		AdImageLoader.getInstance().loadImage(context, tag, url, new AdImageLoader.ImageLoadCallback() {
			@Override
			public void onImageLoaded(String tag, String url, Bitmap bitmap) {
				if(listener != null){
					listener.onData(tag, url, bitmap);
				}
			}
		});
	}
	
	/**
	 * Callback for getImageBitmap; it receives the caller's tag, the requested url and the loaded
	 * bitmap.
	 */
	public static interface getImageListener {
		void onData(String tag, String url, Bitmap bitmap);
	}
}
