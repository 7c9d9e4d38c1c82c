package com.readnovel.base.util;

import java.io.File;

import android.os.Environment;

/**
 * 图片文件的存放位置。
 */
public class BitmapWriteTool {
	/** 临时图片目录（拍照、裁剪的头像等）。 */
	public static final String ROOTPATH_TEMP = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator + "readnovel" + File.separator + "temp";
}
