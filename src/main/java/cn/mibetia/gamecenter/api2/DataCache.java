/*
 * Process-wide in-memory store for server responses and locally derived data, reached through the
 * lazily created singleton getInstance. Every accessor is synchronized on that one instance, so
 * callers on different threads see consistent fields. Response handlers fill it: ads per type,
 * update list, details per game id, and appended game list pages. Screens read it back. The
 * installed-app packet id list is built lazily from the APKs of locally installed apps the first
 * time it is asked for. Nothing is written to disk.
 */
package cn.mibetia.gamecenter.api2;

import android.content.Context;

import cn.mibetia.gamecenter.model.GameItem;
import cn.mibetia.gamecenter.response.AdResponse;
import cn.mibetia.gamecenter.response.BannerResponse;
import cn.mibetia.gamecenter.response.ExitResponse;
import cn.mibetia.gamecenter.response.GameDetailResponse;
import cn.mibetia.gamecenter.response.GameListResponse;
import cn.mibetia.gamecenter.response.InitResponse;
import cn.mibetia.gamecenter.response.PageBannerResponse;
import cn.mibetia.gamecenter.response.UpdateResponse;
import cn.mibetia.gamecenter.response.WeiboResponse;
import cn.mibetia.gamecenter.util.ApkParser.ApkInfo;
import cn.mibetia.gamecenter.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 获取到的数据在内存中缓存
 */
public class DataCache {

	/**
	 * Created on first getInstance call and never released.
	 */
	private static DataCache instance = null;

	private final static String TAG = DataCache.class.getSimpleName();
	
	private InitResponse initInfo = null;
	private GameListResponse gameList = null;
	private Map<Integer, GameDetailResponse> gameDetails = null;
	private UpdateResponse gameUpdate = null;
	private PageBannerResponse pageBanner = null;
	private BannerResponse banner = null;
	private WeiboResponse weibo = null;
	private ExitResponse exit = null;
	/**
	 * A null value means no scan has succeeded yet. It stays null if the local app map was null,
	 * so the next request scans again.
	 */
	private String[] packetIds = null;//系统已安装的packetid列表 

	private DataCache() {
		packetIds = null;
	}	
	
	/**
	 * Starts at 1, and reset returns it to 1, not 0.
	 */
	private int count = 1;
	
	/**
	 * 广告是否准备好（当前启动）
	 */
	private boolean ready = false;

	/**
	 * 广告
	 */
	private Map<Integer, AdResponse> adMap = null;

	/**
	 * 设置广告
	 */
	public synchronized void putAd(int type, AdResponse ad) {
		if (adMap == null) {
			adMap = new HashMap<Integer, AdResponse>();
		}
		adMap.put(type, ad);
	}

	/**
	 * 获取广告
	 */
	public synchronized AdResponse getAd(int type) {
		return adMap == null ? null : adMap.get(type);
	}

	/**
	 * 标记广告准备好（当前启动）
	 */
	public synchronized void markReady() {
		ready = true;
	}

	/**
	 * 广告是否准备好（当前启动）
	 */
	public synchronized boolean isReady() {
		return ready;
	}
	
	
	/**
	 * 广告调用次数
	 */
	public synchronized void incrementCount(){
		count++;
	}
	
	public synchronized int getCount(){
		return count;
	}
	
	/**
	 * 重置
	 */
	public synchronized void reset() {
		// Clears only the ready flag and the counter. Cached ads in adMap are kept.
		ready = false;
		count = 1;
	}
	
	/**
	 * 获取浮标图片
	 */
	public synchronized BannerResponse getBanner() {
		return banner;
	}

	/**
	 * 获取浮微博图片
	 */
	public synchronized WeiboResponse getWeibo() {
		return weibo;
	}

	/**
	 * 获取退出页面
	 */
	public synchronized ExitResponse getExit() {
		return exit;
	}


	/**
	 * 设置浮标图片
	 */
	public synchronized void setBanner(Context context, BannerResponse banner) {
		this.banner = banner;
	}

	/**
	 * 设置浮微博图片
	 */
	public synchronized void setWeibo(Context context, WeiboResponse weibo) {
		this.weibo = weibo;
	}

	/**
	 * 设置退出页面
	 */
	public synchronized void setExit(Context context, ExitResponse exit) {
		this.exit = exit;
	}

	/**
	 * 获取DataCache单例
	 */
	public synchronized static DataCache getInstance() {		
		if (instance == null) {
			instance = new DataCache();
		}
		return instance;
	}

	public synchronized PageBannerResponse getPageBanner(Context context) {
		return pageBanner;

	}

	/**
	 * 设置广告
	 */
	public synchronized void setPageBanner(Context context, PageBannerResponse banner) {
		this.pageBanner = banner;
	}

	/**
	 * 获取初始化信息
	 * @return 初始化信息
	 */
	public synchronized InitResponse getInitInfo(Context context) {
		return initInfo;
	}

	/**
	 * 设置初始化信息
	 */
	public synchronized void setInitInfo(Context context, InitResponse init) {
		this.initInfo = init;
	}

	/**
	 * 获取游戏列表
	 * 
	 * @return 游戏列表
	 */
	public synchronized GameListResponse getGameList(Context context) {
		return gameList;
	}

	/**
	 * 增加游戏列表
	 */
	public synchronized void addGameList(Context context, GameListResponse gl) {
		// The first page is stored by reference, so later pages are appended into the caller's
		// original GameListResponse list.
		if (gameList == null) {
			gameList = gl;
		} else {
			for (GameItem item : gl.getGames()) {
				gameList.getGames().add(item);
			}
		}
	}

	/**
	 * 获取游戏详情
	 * 
	 * @return 游戏详情
	 */
	public synchronized GameDetailResponse getGameDetail(Context context, int gameid) {
		return gameDetails == null ? null : gameDetails.get(gameid);
	}

	/**
	 * 设置游戏详情
	 */
	public synchronized void putGameDetail(Context context, int gameid, GameDetailResponse detail) {
		if (gameDetails == null) {
			gameDetails = new HashMap<Integer, GameDetailResponse>();
		}
		gameDetails.put(gameid, detail);
	}

	/**
	 * 获取游戏更新列表
	 * 
	 * @return 游戏更新列表
	 */
	public synchronized UpdateResponse getGameUpdate(Context context) {
		return gameUpdate;
	}

	/**
	 * 设置游戏更新列表
	 */
	public synchronized void setGameUpdate(Context context, UpdateResponse gameupdate) {
		this.gameUpdate = gameupdate;
	}
	
	/**
	 * 确保packetId列表已初始化
	 */
	public synchronized void loadPacketIds(Context context){
		if (packetIds == null) {
			scanLocalPacketIds(context);
		}
	}

	/**
	 * 读取系统中安装的应用列表（检测每个应用是否存在 packetid）
	 */
	private void scanLocalPacketIds(Context context) {
		// 获取到已安装的应用
		Map<String, ApkInfo> localAppMap = UpdateManager.getInstance(context).getLocalApps();
		if (localAppMap != null) {
			// One slot per installed app, in map iteration order. A slot is null when that APK has
			// no packet id file or cannot be read.
			packetIds = new String[localAppMap.size()];
			int i = 0;
			for (Map.Entry<String, ApkInfo> entry : localAppMap.entrySet()) {
				ApkInfo apkinfo = entry.getValue();
				packetIds[i++] = readPacketId(apkinfo.path);
			}
			for (String string : packetIds) {
				Logger.e(TAG, "packetid = " + string);
			}

			// Called only after a successful scan, so repeated loads do not report again.
			UpdateNotifier.report(context);
		} else {
			Logger.e(TAG, "initLocalAppPacketid===>\tlocalAppMap=null");
		}
	}

	/**
	 * 读取packetid（读取apk中的assets文件夹中的cw_packetid.txt文件）
	 * 
	 * @param path
	 *            文件路径
	 * @return packetid
	 */
	private String readPacketId(String path) {
		Logger.e(TAG, "path " + path);
		ZipFile zipfile = null;
		try {
			// An APK that cannot be opened gives a null packet id for that slot rather than
			// stopping the scan.
			zipfile = new ZipFile(path);
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}
		Enumeration<? extends ZipEntry> enu = zipfile.entries();
		while (enu.hasMoreElements()) {
			ZipEntry zipElement = enu.nextElement();
			// 开始读取zip关键的文本信息，如assets文件夹下的文本
			try {
				String fileName = zipElement.getName();
				// Takes the first entry under an "assets" prefix that ends in cw_packetid.txt, and
				// returns only its first line.
				if (fileName.startsWith("assets") && fileName.endsWith("cw_packetid.txt")) {
					InputStream read = zipfile.getInputStream(zipElement);
					BufferedReader br = new BufferedReader(new InputStreamReader(read));
					String packetId = br.readLine();
					zipfile.close();
					return packetId;
				}
			} catch (IOException e) {
				e.printStackTrace();
				// On a read error it stops searching, closes the archive below and returns null.
				break;
			}
		}
		try {
			zipfile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * @return 系统中安装的应用中的packetid列表
	 */
	public synchronized String[] getPacketIds(Context context) {
		// Does the same lazy scan as loadPacketIds and returns the shared array itself, not a
		// copy.
		if (packetIds == null) {
			scanLocalPacketIds(context);
		} 
		return packetIds;
	}
}
