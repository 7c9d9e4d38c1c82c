/*
 * Maps protocol numbers to the address their requests go to. A static block registers every listed
 * protocol except 110000 and 111000, all pointing at the production base address. getUrl reads the
 * map, setUrl adds or overrides an entry at runtime, and clearCache empties it. After that, every
 * lookup returns an empty string until setUrl fills entries again.
 */
package cn.mibetia.gamecenter.config;

import android.util.SparseArray;

public class ServerUrls {
	
  private static final String TEST_BASE_URL = "http://test.sdk.example/GameCenterInterface/gamecenter";
	private static final String BASE_URL = "http://interface.gamecenter.example/gamecenter";

	public static final int PROTOCOL_110000 = 110000;

	public static final int PROTOCOL_110001 = 110001;
	public static final int PROTOCOL_110002 = 110002;
	public static final int PROTOCOL_110003 = 110003;
	public static final int PROTOCOL_110004 = 110004;
	public static final int PROTOCOL_110005 = 110005;
	public static final int PROTOCOL_110006 = 110006;
	public static final int PROTOCOL_110007 = 110007;
	public static final int PROTOCOL_110008 = 110008;
	public static final int PROTOCOL_110009 = 110009;
	public static final int PROTOCOL_110010 = 110010;
	public static final int PROTOCOL_111000 = 111000;
	public static final int PROTOCOL_110011 = 110011;

	public static final int PROTOCOL_111003 = 111003;
	public static final int PROTOCOL_111004 = 111004;
	
	public static final int PROTOCOL_111012 = 111012;
	
	/** 协议号到请求地址的映射 */
	private static SparseArray<String> urlMap = new SparseArray<String>();

	static {
		// Every registered protocol shares the same base address, so the protocol number does not
		// change the URL.
		urlMap.put(PROTOCOL_110001, BASE_URL);
		urlMap.put(PROTOCOL_110002, BASE_URL);
		urlMap.put(PROTOCOL_110003, BASE_URL);
		urlMap.put(PROTOCOL_110004, BASE_URL);
		urlMap.put(PROTOCOL_110005, BASE_URL);
		urlMap.put(PROTOCOL_110006, BASE_URL);
		urlMap.put(PROTOCOL_110007, BASE_URL);
		urlMap.put(PROTOCOL_110008, BASE_URL);
		urlMap.put(PROTOCOL_110009, BASE_URL);
		urlMap.put(PROTOCOL_110010, BASE_URL);
		urlMap.put(PROTOCOL_110011, BASE_URL);
		urlMap.put(PROTOCOL_111003, BASE_URL);
		urlMap.put(PROTOCOL_111004, BASE_URL);
		urlMap.put(PROTOCOL_111012, BASE_URL);
	}

	/**
	 * A protocol with no entry, such as 110000, yields an empty string rather than null, so
	 * callers must test for emptiness.
	 */
	public static String getUrl(int protocal) {
		return urlMap.get(protocal, "");
	}
	
	public static void setUrl(int protocal, String url) {
		urlMap.put(protocal, url);
	}
	
	public static void clearCache() {
		urlMap.clear();
	}
}
