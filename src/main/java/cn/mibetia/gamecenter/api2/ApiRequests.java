/*
 * Builds one parameter map per server protocol of the game center and posts it through HttpClient,
 * handing the response to a protocol-specific parser that reports to a ResultCallback. Nearly
 * every map carries the same base fields: protocol number, app id, device code and channel id, all
 * read from GameCenterSdk and DeviceInfo. Several public getters first look in DataCache and
 * answer synchronously from it, sending a request only when the cached object is null. Every
 * request ends in postRequestEncrypted; postRequest turns on both encryption and Base64, while the
 * login and update-check requests pass their own flags. Login is the only request that sends the
 * full device profile and an md5 sign.
 */
package cn.mibetia.gamecenter.api2;

import android.content.Context;

import cn.mibetia.gamecenter.api.AdBannerParser;
import cn.mibetia.gamecenter.api.AdExitParser;
import cn.mibetia.gamecenter.api.AdResponseHandler;
import cn.mibetia.gamecenter.api.AdWeiboParser;
import cn.mibetia.gamecenter.api.BannerParser;
import cn.mibetia.gamecenter.api.DownloadIdParser;
import cn.mibetia.gamecenter.api.DownloadStatusParser;
import cn.mibetia.gamecenter.api.GameDetailParser;
import cn.mibetia.gamecenter.api.GameListParser;
import cn.mibetia.gamecenter.api.InitParser;
import cn.mibetia.gamecenter.api.ResponseListener;
import cn.mibetia.gamecenter.api.ResultCallback;
import cn.mibetia.gamecenter.api.ResultParser;
import cn.mibetia.gamecenter.api.UpdateResponseHandler;
import cn.mibetia.gamecenter.config.EntryType;
import cn.mibetia.gamecenter.config.ErrorCodes;
import cn.mibetia.gamecenter.config.GameCenterSdk;
import cn.mibetia.gamecenter.config.ServerUrls;
import cn.mibetia.gamecenter.http.HttpClient;
import cn.mibetia.gamecenter.response.BaseResponse;
import cn.mibetia.gamecenter.response.DetailResponse;
import cn.mibetia.gamecenter.response.UpdateResponse;
import cn.mibetia.gamecenter.util.ApkParser.ApkInfo;
import cn.mibetia.gamecenter.util.DeviceInfo;
import cn.mibetia.gamecenter.util.Logger;
import cn.mibetia.gamecenter.util.Md5Util;
import cn.mibetia.gamecenter.util.NetworkUtil;
import cn.mibetia.gamecenter.util.StringUtils;
import cn.mibetia.gamecenter.open.EWanAdItem;
import cn.mibetia.gamecenter.open.EntryPositionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 
 * 接口协议请求
 * 
 */
public class ApiRequests {

    /**
     * Log tag, used when checkUpdates finds nothing to check.
     */
    private static final String TAG = ApiRequests.class.getSimpleName();

    /**
     * These strings become the parameter names in the request maps below, so changing one changes
     * what the server receives for every request that uses it.
     */
    public final static String KEY_PROTOCOL = "protocol";
    public final static String KEY_PLAT = "plat";// 平台号
    public final static String KEY_DEVICECODE = "devicecode";// 设备唯一标识
    public final static String KEY_SDKVERSION = "sdkversion";// 版本号
    public final static String KEY_SDKVERSIONID = "sdkversionid";// 版本Id
    public final static String KEY_MODEL = "model";// 手机型号
    public final static String KEY_SYSVERSION = "sysversion";// 系统版本号
    public final static String KEY_APPID = "appid";// 网游分配的ID
    public final static String KEY_IMEI = "imei";// imei号
    public final static String KEY_IMSI = "imsi";// imsi号
    public final static String KEY_MAC = "mac";// mac
    public final static String KEY_IOSFLAG = "iosflag";// 0-是Android，1-iOS
    public final static String KEY_CUSTOMINFO = "custominfo";// 用户id（或自定义信息）
    public final static String KEY_PAGE = "page";// 第几页(简单游戏列表接口)
    public final static String KEY_GAMEID = "gameid";// 游戏Id
    public final static String KEY_IMGID = "imgid";// 游戏截图id
    public final static String KEY_TYPE = "type";// 上报业务类型
    public final static String KEY_DOWNID = "downid";// 下载id
    public final static String KEY_PACKAGENAME = "packagename";
    public final static String KEY_GAMEVERSION = "gameversion";
    public final static String KEY_POSITION = "position";// 入口位置
    public final static String KEY_PACKETID = "packetid";// 渠道包Id
    /**
     * Only requestLogin puts this key.
     */
    public final static String KEY_SIGN = "sign";// 对于以上字段校验。sign=
                                                  // md5(protocol|appid)
    public final static String KEY_APPVERSION = "appversion";// APP版本
    public final static String KEY_TOTYPE = "totype";// 相应到哪个页面
    public final static String KEY_DATATYPE = "datatype";// 数据类型
    public final static String KEY_MID = "mid";// 消息id
    public final static String KEY_ADVERTISEID = "advertiseid";// 广告id
    /**
     * Filled from NetworkUtil.getNetType and sent only by requestGameImage and reportDownload.
     */
    public final static String KEY_NET = "net";
    /**
     * Sent only by requestAdsType, as the decimal string of its int argument.
     */
    public final static String KEY_ADSTYPE = "adstype";

    /**
     * 获得已经注册商户信息后返回的信息
     * 
     * @param ctx
     * @param callback
     */
    public static void getLoginInfo(final Context ctx,
            final ResultCallback callback) {
        // When DataCache already holds init info, the callback gets it synchronously on the
        // calling thread and no request is sent; otherwise the login request runs and the result
        // arrives through InitParser.
        if (DataCache.getInstance().getInitInfo(ctx) == null) {
            // The wrapper forwards both outcomes unchanged; it exists so that a null caller
            // callback is checked before each call.
            ApiRequests.requestLogin(ctx, new ResultCallback() {

                @Override
                public void onSuccess(BaseResponse response) {
                    if (callback != null) {
                        callback.onSuccess(response);
                    }

                }

                @Override
                public void onError(int code, String message) {
                    if (callback != null) {
                        callback.onError(code, message);
                    }

                }
            });
        } else {
            if (callback != null) {
                callback.onSuccess(DataCache.getInstance().getInitInfo(ctx));
            }
        }
    }

    /***
     * 商户信息注册，获取访问所需信息
     * 
     * @param ctx
     * @param callback
     */
    private static synchronized void requestLogin(final Context ctx,
            final ResultCallback callback) {
        // The method is synchronized on the ApiRequests class, so only one thread at a time builds
        // and dispatches a login map.
        Map<String, String> params = new HashMap<String, String>();
        params.put(KEY_PROTOCOL, String.valueOf(ServerUrls.PROTOCOL_110001));
        params.put(KEY_PLAT, GameCenterSdk.CHANNEL_ID);
        params.put(KEY_DEVICECODE, DeviceInfo.getDeviceCode(ctx));
        params.put(KEY_SDKVERSION, GameCenterSdk.VERSION_NAME);// sdk版本
        params.put(KEY_SDKVERSIONID, String.valueOf(GameCenterSdk.VERSION_CODE));// sdk版本id
        params.put(KEY_MODEL, DeviceInfo.getModel());
        params.put(KEY_SYSVERSION, DeviceInfo.getSysVersion());
        params.put(KEY_APPID, GameCenterSdk.appId);
        params.put(KEY_IMEI, DeviceInfo.getImei(ctx));
        params.put(KEY_IMSI, DeviceInfo.getImsi(ctx));
        params.put(KEY_MAC, DeviceInfo.getMac(ctx));
        // Hard-coded, because this client only runs on Android.
        params.put(KEY_IOSFLAG, "0");
        params.put(KEY_APPVERSION, DeviceInfo.getAppVersion(ctx));
        // The signature is md5 of the protocol and app id joined by "|". For example, app id "abc"
        // signs "110001|abc", with the protocol put above.
        params.put(KEY_SIGN, Md5Util.md5("" + ServerUrls.PROTOCOL_110001 + "|" + GameCenterSdk.appId));
        // Login passes isEncrypt false and isBase64encode true, unlike postRequest, which passes
        // true for both; InitParser turns the reply into the init info.
        postRequestEncrypted(ctx, ServerUrls.getUrl(ServerUrls.PROTOCOL_110001), params, false,
                true, new InitParser(ctx, callback));
    }

    /**
     * 获取游戏入口列表信息
     * 
     * @param ctx
     * @param pageindex
     * @param callback
     */
    public static void requestPage(final Context ctx, int pageindex,
            final String custominfo, final ResultCallback callback) {
        // custominfo is stored as given, so a null argument stays a null value in the HashMap.
        Map<String, String> params = new HashMap<String, String>();
        params.put(KEY_PROTOCOL, String.valueOf(ServerUrls.PROTOCOL_110002));
        params.put(KEY_APPID, GameCenterSdk.appId);
        params.put(KEY_DEVICECODE, DeviceInfo.getDeviceCode(ctx));
        params.put(KEY_CUSTOMINFO, custominfo);
        // The page index goes out as a decimal string, for example 3 becomes "3".
        params.put(KEY_PAGE, pageindex + "");
        params.put(KEY_PLAT, GameCenterSdk.CHANNEL_ID);
        // GameListParser receives the raw response and reports the parsed list to the callback.
        postRequest(ctx, ServerUrls.getUrl(ServerUrls.PROTOCOL_110002), params, new GameListParser(
                ctx, callback));
    }

    /**
     * 请求游戏图片
     * 
     * @param ctx
     * @param gameid
     * @param imgid
     * @param packetid
     * @param callback
     */
    public static void requestGameImage(final Context ctx, final int gameid,
            final int imgid, final String packetid, final String custominfo,
            final ResultCallback callback) {

        // gameid goes both into the map and into GameDetailParser, so the parser knows which game
        // the reply belongs to.
        Map<String, String> params = new HashMap<String, String>();
        params.put(KEY_PROTOCOL, String.valueOf(ServerUrls.PROTOCOL_111003));
        params.put(KEY_APPID, GameCenterSdk.appId);
        params.put(KEY_GAMEID, gameid + "");
        params.put(KEY_DEVICECODE, DeviceInfo.getDeviceCode(ctx));
        params.put(KEY_CUSTOMINFO, custominfo);
        params.put(KEY_IMGID, imgid + "");
        params.put(KEY_PLAT, GameCenterSdk.CHANNEL_ID);
        params.put(KEY_PACKETID, packetid);
        // The position is the numeric id of the entry position currently stored in
        // GameCenterSdk.entryPositionType, sent as a string; an id of 2 is sent as "2".
        params.put(KEY_POSITION, EntryPositionType.getId(GameCenterSdk.entryPositionType)
                + "");
        // The current network type travels with image and download requests only.
        params.put(KEY_NET, NetworkUtil.getNetType(ctx));
        postRequest(ctx, ServerUrls.getUrl(ServerUrls.PROTOCOL_111003), params,
                new GameDetailParser(ctx, gameid, callback));
    }

    /**
     * 上报下载
     * 
     * @param ctx
     * @param gameid
     * @param imgid
     * @param type
     * @param downid
     * @param callback
     */
    public static void reportDownload(final Context ctx, final long gameid,
            final long imgid, final int type, final long downid,
            final String custominfo, final ResultCallback callback) {

        // The long ids and the int type are turned into decimal strings by concatenation with "".
        Map<String, String> params = new HashMap<String, String>();
        params.put(KEY_PROTOCOL, String.valueOf(ServerUrls.PROTOCOL_111004));
        params.put(KEY_GAMEID, gameid + "");
        params.put(KEY_APPID, GameCenterSdk.appId);
        params.put(KEY_DEVICECODE, DeviceInfo.getDeviceCode(ctx));
        params.put(KEY_CUSTOMINFO, custominfo);
        params.put(KEY_IMGID, imgid + "");
        // type is the report business type, passed through without checking.
        params.put(KEY_TYPE, type + "");
        params.put(KEY_DOWNID, downid + "");
        params.put(KEY_PLAT, GameCenterSdk.CHANNEL_ID);
        params.put(KEY_POSITION, EntryPositionType.getId(GameCenterSdk.entryPositionType)
                + "");
        params.put(KEY_NET, NetworkUtil.getNetType(ctx));

        // DownloadStatusParser handles the reply for this report.
        postRequest(ctx, ServerUrls.getUrl(ServerUrls.PROTOCOL_111004), params,
                new DownloadStatusParser(ctx, callback));
    }

    /**
     * 检查更新
     * 
     * @param ctx
     * @param callback
     */
    public static void checkUpdates(final Context ctx, ResultCallback callback) {
        // Pairs each locally installed app from UpdateManager with a packet id from DataCache by
        // position: the n-th map entry uses packetids[n]. Entries whose packet id is empty are
        // skipped. The result is three comma-joined lists, each ending in a comma. Example: apps a
        // (version 1.0) and b (version 2.0) with packet ids "p1" and "" give packagenames "a,",
        // versions "1.0," and packetids "p1,". packetids must have at least as many elements as
        // the map has entries, since it is indexed without a bound check.
        String[] packetids = DataCache.getInstance().getPacketIds(ctx);
        StringBuilder localAppPackageNameSb = new StringBuilder();
        StringBuilder localAppVersionNameSb = new StringBuilder();
        StringBuilder localAppPacketidsSb = new StringBuilder();
        // 取得本地应用列表
        Map<String, ApkInfo> localAppMap = UpdateManager.getInstance(ctx)
                .getLocalApps();
        // 判断是否存在
        int index = 0;
        // The raw Iterator and Map.Entry need the casts to ApkInfo below.
        Iterator iterator = localAppMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry kv = (Map.Entry) iterator.next();
            // index advances for every entry, skipped or not, so the map position and the
            // packetids position stay aligned.
            if (!StringUtils.isEmpty(packetids[index])) {
                localAppPackageNameSb.append(
                        ((ApkInfo) kv.getValue()).packageName).append(",");
                localAppVersionNameSb.append(
                        ((ApkInfo) kv.getValue()).versionName).append(",");
                localAppPacketidsSb.append(packetids[index]).append(",");
            }
            index++;
        }

        String packagenames = localAppPackageNameSb.toString();
        String versions = localAppVersionNameSb.toString();
        String packetids_app = localAppPacketidsSb.toString();

        // The three strings are appended in the same branch, so they are either all empty or all
        // non-empty.
        if (!StringUtils.isEmpty(packagenames)
                && !StringUtils.isEmpty(versions)
                && !StringUtils.isEmpty(packetids_app)) {
            requestUpdateCheck(ctx, packagenames, versions, packetids_app,
                    callback);
        } else {
            Logger.error(TAG, "本地没有安装示例游戏，没有需要更新的游戏！");
            // When no app qualifies, a success response with an empty update list is built
            // locally, cached and delivered, and no request is sent; this happens only inside the
            // null check, so with a null callback nothing is cached.
            if (callback != null) {
                UpdateResponse updateInfo = new UpdateResponse();
                updateInfo.setStatus(ErrorCodes.SUCCESS);
                updateInfo.setUpdateList(new ArrayList<>());
                DataCache.getInstance().setGameUpdate(ctx, updateInfo);
                callback.onSuccess(updateInfo);
            }

        }
    }

    /**
     * 请求检查更新服务器
     * 
     * @param ctx
     * @param packagenames
     * @param versions
     * @param packetids
     * @param callback
     */
    private static void requestUpdateCheck(final Context ctx,
            final String packagenames, final String versions,
            final String packetids, ResultCallback callback) {
        // The three comma-joined lists from checkUpdates are sent as they are, trailing commas
        // included.
        Map<String, String> params = new HashMap<String, String>();
        params.put(KEY_PROTOCOL, String.valueOf(ServerUrls.PROTOCOL_110005));
        params.put(KEY_APPID, GameCenterSdk.appId);
        params.put(KEY_DEVICECODE, DeviceInfo.getDeviceCode(ctx));
        params.put(KEY_PLAT, GameCenterSdk.CHANNEL_ID);
        params.put(KEY_PACKAGENAME, packagenames);
        params.put(KEY_GAMEVERSION, versions);
        params.put(KEY_PACKETID, packetids);

        // This is the only request with encryption on and Base64 off; UpdateResponseHandler takes
        // the reply.
        postRequestEncrypted(ctx, ServerUrls.getUrl(ServerUrls.PROTOCOL_110005), params, true,
                false, new UpdateResponseHandler(ctx, callback));

    }

    /**
     * 入口点击上报
     * 
     * @param ctx
     * @param positon
     * @param callback
     */
    public static void requestPosition(final Context ctx,
            final String positon, final ResultCallback callback) {
        // positon is sent exactly as given, unlike requestGameImage, which derives the position
        // from EntryPositionType.
        Map<String, String> params = new HashMap<String, String>();
        params.put(KEY_PROTOCOL, String.valueOf(ServerUrls.PROTOCOL_110006));
        params.put(KEY_APPID, GameCenterSdk.appId);
        params.put(KEY_DEVICECODE, DeviceInfo.getDeviceCode(ctx));
        params.put(KEY_PLAT, GameCenterSdk.CHANNEL_ID);
        params.put(KEY_POSITION, positon);
        // The plain ResultParser handles this reply.
        postRequest(ctx, ServerUrls.getUrl(ServerUrls.PROTOCOL_110006), params, new ResultParser(
                ctx, callback));
    }

    /**
     * 获取banner信息
     * 
     * @param ctx
     * @param callback
     */
    public static void requestPlatformInfo(final Context ctx,
            final ResultCallback callback) {
        // Only the four base fields are sent; BannerParser handles the reply.
        Map<String, String> params = new HashMap<String, String>();
        params.put(KEY_PROTOCOL, String.valueOf(ServerUrls.PROTOCOL_110011));
        params.put(KEY_APPID, GameCenterSdk.appId);
        params.put(KEY_DEVICECODE, DeviceInfo.getDeviceCode(ctx));
        params.put(KEY_PLAT, GameCenterSdk.CHANNEL_ID);
        postRequest(ctx, ServerUrls.getUrl(ServerUrls.PROTOCOL_110011), params, new BannerParser(
                ctx, callback));
    }

    /**
     * 获得广告背景数据
     * 
     * @param ctx
     * @param callback
     */
    public static void getAdvertise(final Context ctx,
            final ResultCallback callback) {
        // Same cache-or-request pattern as getLoginInfo, with DataCache.getBanner() as the cache;
        // requestAdvertise hands the callback to AdBannerParser without a null check.
        if (DataCache.getInstance().getBanner() == null) {
            requestAdvertise(ctx, callback);
        } else {
            if (callback != null) {
                callback.onSuccess(DataCache.getInstance().getBanner());
            }
        }
    }

    /**
     * 获取广告列表
     * 
     * @param ctx
     * @param callback
     */
    private static void requestAdvertise(final Context ctx,
            final ResultCallback callback) {

        // Protocol 110007 with only the base fields; AdBannerParser handles the reply.
        Map<String, String> params = new HashMap<String, String>();
        params.put(KEY_PROTOCOL, String.valueOf(ServerUrls.PROTOCOL_110007));
        params.put(KEY_APPID, GameCenterSdk.appId);
        params.put(KEY_DEVICECODE, DeviceInfo.getDeviceCode(ctx));
        params.put(KEY_PLAT, GameCenterSdk.CHANNEL_ID);
        postRequest(ctx, ServerUrls.getUrl(ServerUrls.PROTOCOL_110007), params,
                new AdBannerParser(ctx, callback));
    }

    /**
     * 获得公告
     * 
     * @param ctx
     * @param callback
     */
    public static void getNotice(final Context ctx,
            final ResultCallback callback) {
        // Cache-or-request on DataCache.getWeibo(); on a miss the callback goes straight to
        // AdWeiboParser.
        if (DataCache.getInstance().getWeibo() == null) {
            requestNotice(ctx, callback);
        } else {
            if (callback != null) {
                callback.onSuccess(DataCache.getInstance().getWeibo());
            }
        }
    }

    /**
     * 获取公告列表
     * 
     * @param ctx
     * @param callback
     */
    private static void requestNotice(final Context ctx,
            final ResultCallback callback) {

        // Protocol 110008 with only the base fields.
        Map<String, String> params = new HashMap<String, String>();
        params.put(KEY_PROTOCOL, String.valueOf(ServerUrls.PROTOCOL_110008));
        params.put(KEY_APPID, GameCenterSdk.appId);
        params.put(KEY_DEVICECODE, DeviceInfo.getDeviceCode(ctx));
        params.put(KEY_PLAT, GameCenterSdk.CHANNEL_ID);
        postRequest(ctx, ServerUrls.getUrl(ServerUrls.PROTOCOL_110008), params,
                new AdWeiboParser(ctx, callback));
    }

    /**
     * 获得出口广告
     * 
     * @param ctx
     * @param callback
     */
    public static void getBanner(final Context ctx,
            final ResultCallback callback) {
        // Cache-or-request on DataCache.getExit(); ExitDialogHelper reads the same cached object.
        if (DataCache.getInstance().getExit() == null) {
            requestBanner(ctx, callback);
        } else {
            if (callback != null) {
                callback.onSuccess(DataCache.getInstance().getExit());
            }
        }
    }

    /**
     * 获取出口广告
     * 
     * @param ctx
     * @param callback
     */
    private static void requestBanner(final Context ctx,
            final ResultCallback callback) {

        // Protocol 110009 with only the base fields; AdExitParser handles the reply.
        Map<String, String> params = new HashMap<String, String>();
        params.put(KEY_PROTOCOL, String.valueOf(ServerUrls.PROTOCOL_110009));
        params.put(KEY_APPID, GameCenterSdk.appId);
        params.put(KEY_DEVICECODE, DeviceInfo.getDeviceCode(ctx));
        params.put(KEY_PLAT, GameCenterSdk.CHANNEL_ID);
        postRequest(ctx, ServerUrls.getUrl(ServerUrls.PROTOCOL_110009), params,
                new AdExitParser(ctx, callback));
    }

    /**
     * 广告点击上报
     * 
     * @param item
     */
    public static void reportAdClick(final Context ctx, final EWanAdItem item,
            int dataType) {
        // Sends a click report for an ad item. The callback only records the download id from the
        // reply into the item when the item has none yet; errors are ignored.
        ApiRequests.requestAdReport(
                ctx,
                item.getAdsid(),
                item.getGameid() + "",
                item.getTotype(),
                dataType,
                item.getMid() + "",
                item.getDownid(),
                new ResultCallback() {

                    @Override
                    public void onSuccess(BaseResponse data) {
                        // A downid of 0 means none assigned yet; once it is set, later clicks send
                        // the stored id as KEY_DOWNID. The cast relies on DownloadIdParser
                        // delivering a DetailResponse.
                        if (item.getDownid() == 0) {
                            item.setDwonid(((DetailResponse) data).getId());
                        }

                    }

                    @Override
                    public void onError(int code, String message) {

                    }
                });

    }

    /**
     * 广告点击统计
     * 
     * @param ctx
     * @param totype
     * @param dataType
     * @param mid
     * @param downid
     * @param callback
     */
    public static void requestAdReport(final Context ctx,
            final String advertiseid, final String gameid, final int totype,
            final int dataType, final String mid, final int downid,
            final ResultCallback callback) {

        // gameid and mid arrive already as strings; totype, dataType and downid are turned into
        // strings here.
        Map<String, String> params = new HashMap<String, String>();
        params.put(KEY_PROTOCOL, String.valueOf(ServerUrls.PROTOCOL_110010));
        params.put(KEY_APPID, GameCenterSdk.appId);
        params.put(KEY_DEVICECODE, DeviceInfo.getDeviceCode(ctx));
        params.put(KEY_PLAT, GameCenterSdk.CHANNEL_ID);
        params.put(KEY_ADVERTISEID, advertiseid);
        params.put(KEY_TOTYPE, totype + "");
        params.put(KEY_DATATYPE, dataType + "");
        params.put(KEY_MID, mid);
        params.put(KEY_GAMEID, gameid);
        params.put(KEY_DOWNID, downid + "");
        // DownloadIdParser parses the reply that reportAdClick reads the download id from.
        postRequest(ctx, ServerUrls.getUrl(ServerUrls.PROTOCOL_110010), params,
                new DownloadIdParser(ctx, callback));
    }

    public static void requestAdsTypeStub(final Context ctx,
            final EntryType adstype, final ResultCallback callback) {
    }

    /**
     * 发送专区入口请求
     * 
     * @param ctx
     * @param adstype
     * @param callback
     */
    public static void requestAdsType(final Context ctx, final int adstype,
            final ResultCallback callback) {

        // adstype is sent as a string and also passed to AdResponseHandler, so the handler knows
        // which zone the reply is for.
        Map<String, String> params = new HashMap<String, String>();
        params.put(KEY_PROTOCOL, String.valueOf(ServerUrls.PROTOCOL_111012));
        params.put(KEY_APPID, GameCenterSdk.appId);
        params.put(KEY_DEVICECODE, DeviceInfo.getDeviceCode(ctx));
        params.put(KEY_PLAT, GameCenterSdk.CHANNEL_ID);
        params.put(KEY_ADSTYPE, adstype + "");
        postRequest(ctx, ServerUrls.getUrl(ServerUrls.PROTOCOL_111012), params,
                new AdResponseHandler(ctx, adstype, callback));
    }

    /**
     * 发送请求
     * 
     * @param ctx
     * @param url
     * @param params
     * @param listener
     */
    private static void postRequest(Context ctx, String url,
            Map<String, String> params, ResponseListener listener) {
        // The default path for most requests, with encryption and Base64 both on.
        postRequestEncrypted(ctx, url, params, true, true, listener);
    }

    /**
     * 发送请求
     * 
     * @param ctx
     * @param url
     * @param params
     * @param isEncrypt
     * @param isBase64encode
     * @param listener
     */
    private static void postRequestEncrypted(Context ctx, String url,
            Map<String, String> params, boolean isEncrypt,
            boolean isBase64encode, ResponseListener listener) {
        // Each call builds a fresh HttpClient, so requests share no client state in this class;
        // parameters are sent with the UTF-8 charset.
        HttpClient httpClient = new HttpClient();
        httpClient.sendRequest(ctx, url, params, null, null, listener, "UTF-8",
                isEncrypt, isBase64encode);
    }

}
