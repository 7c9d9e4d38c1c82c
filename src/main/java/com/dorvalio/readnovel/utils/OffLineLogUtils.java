/*
 * Keeps a daily user-action log and uploads past days' logs. writeUserActionRecord queues an
 * append of a timestamp plus data to a file named by today's date as yyyyMMdd.txt under
 * USER_ACTION_RECORD. sendUserActionRecordSchedule starts, once per process, a daemon timer whose
 * runs queue a scan of the offline log folder. The scan queues one SendUserActionRecordRunnable
 * for each file whose name starts with an earlier day than today. All file work runs on EasyTask
 * at maximum priority, so callers are never blocked.
 */
package com.dorvalio.readnovel.utils;

import com.dorvalio.readnovel.common.Constants;
import com.dorvalio.readnovel.threads.SendUserActionRecordRunnable;
import com.readnovel.base.common.NetType;
import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.DateUtils;
import com.readnovel.base.util.FileUtils;
import com.readnovel.base.util.LogUtils;
import com.readnovel.base.util.NetUtils;
import com.xs.cn.activitys.BookApp;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class OffLineLogUtils {
	//当前系统中的 标签
	public static String cur_tag_bookcity = null;
	public static String cur_tag_bookpaihang = "0";
	
	/**
	 * Set before the timer is scheduled, so any later call to sendUserActionRecordSchedule does
	 * nothing.
	 */
	public static boolean isInit = false;
	/**
	 * A daemon Timer, so its thread does not keep the process alive.
	 */
	private static Timer timer = new Timer(true);

	
	/**
	 * Creates today's file and its parent folders when missing. An IOException is only logged, so
	 * writers must cope with the file still being absent.
	 */
	public static void creadUserActionFiles(){
		String useractiondate = new SimpleDateFormat("yyyyMMdd").format(new Date());
		File userActionFile = new File(Constants.USER_ACTION_RECORD + useractiondate + ".txt");
		if(!userActionFile.exists()){
			try {
				if(!userActionFile.getParentFile().exists()){
					userActionFile.getParentFile().mkdirs();
				}
				if(!userActionFile.exists()){
					userActionFile.createNewFile();
				}
			} catch (IOException e) {
				LogUtils.error(e.getMessage(), e);
			}
		}
	}
	
	private static void sendUserActionRecord(){
		EasyTask.addTask(new Runnable(){
			@Override
			public void run() {
				NetType nt = NetUtils.checkNet();
				if(!NetType.TYPE_NONE.equals(nt)){
					final String useractiondate = new SimpleDateFormat("yyyyMMdd").format(new Date());
					File fileDir = new File(Constants.READNOVEL_OFFLINE_LOG);
					if(!fileDir.getParentFile().exists()){
						fileDir.getParentFile().mkdirs();
					}
					if(!fileDir.exists()){
						fileDir.mkdirs();
					}
					// listFiles is called only for its side effect. accept always returns false,
					// so the returned array is empty while every name gets visited. A yyyyMMdd
					// string read as a number orders the same way as the date, so a smaller number
					// means an earlier day and today's file is left alone. Names shorter than 8
					// characters or not numeric throw inside accept, and those are logged and
					// skipped.
					if(fileDir.exists() && fileDir.listFiles() != null && fileDir.listFiles().length > 0){
						fileDir.listFiles(new FilenameFilter(){
							@Override
							public boolean accept(File dir, String filename) {
								try{
									String date = filename.substring(0,8);
									if(Long.parseLong(date) < Long.parseLong(useractiondate)){
										EasyTask.addTask(new SendUserActionRecordRunnable(BookApp.getInstance(), date), Thread.MAX_PRIORITY);
									}
								}catch(Exception e){
									LogUtils.error(e.getMessage(), e);
								}
								return false;
							}});
					}
				}
			}}, Thread.MAX_PRIORITY);
	}

	public static void sendUserActionRecordSchedule(){
		if(!isInit){
			isInit = true;
			// The timer only queues the scan; the file and network work happen on EasyTask.
			timer.schedule(new TimerTask(){
						@Override
						public void run() {
							sendUserActionRecord();
						}}, DateUtils.MINUTE*2L, DateUtils.HOUR*2L);
		}
	}
	
	/**
	 * No separator is added between the timestamp and data, so callers supply their own
	 * delimiters, as dosetIntent does with ",1-<articleid>|". The else branch tries again to
	 * create the file if creadUserActionFiles could not.
	 */
	public static void writeUserActionRecord(final String data){
		EasyTask.addTask(new Runnable(){
			@Override
			public void run() {
				creadUserActionFiles();
				String useractiondate = new SimpleDateFormat("yyyyMMdd").format(new Date());
				String timestamp = DateUtils.getStrTimestamp();
				File userActionFile = new File(Constants.USER_ACTION_RECORD + useractiondate + ".txt");
				if(userActionFile.exists()){
					FileUtils.write(Constants.USER_ACTION_RECORD + useractiondate + ".txt",true, timestamp + data);
				}else{
					try {
						if(!userActionFile.getParentFile().exists()){
							userActionFile.getParentFile().mkdirs();
						}
						if(!userActionFile.exists()){
							userActionFile.createNewFile();
						}
						FileUtils.write(Constants.USER_ACTION_RECORD + useractiondate + ".txt", true, timestamp + data);
					} catch (IOException e) {
						LogUtils.error(e.getMessage(), e);
					}
				}
			}}, Thread.MAX_PRIORITY);
		}
}
