/*
 * Message codes 48 to 57 for download events, plus the key names under which their data is stored.
 */
package cn.mibetia.gamecenter.download;

public class DownloadMessages{
	/**
	 * The values run consecutively except 52, which has no constant here.
	 */
	public final static int MSG_48 = 48;
	public final static int MSG_PROGRESS = 49;
	public final static int MSG_FINISHED = 50;
	public final static int MSG_51 = 51;
	
	public final static int MSG_53 = 53;
	
	public final static int MSG_STOPPED = 54;
	
	public final static int MSG_55 = 55;
	
	public final static int MSG_56 = 56;
	public final static int MSG_INSTALLED = 57;

	
	/**
	 * 返回码
	 */
	public final static String KEY_CODE = "code";
	public final static String KEY_DOWNLOAD_OBJ = "downloadobj";
	public final static String KEY_UPDATE_PACKAGE = "updateobj_packagename";
	public DownloadMessages(){
	}
}
