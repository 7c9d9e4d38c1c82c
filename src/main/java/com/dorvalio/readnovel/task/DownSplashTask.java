/*
 * Asks the server whether a splash image is available and, if so, loads it into the given
 * ImageView. The request URL is built by filling the url template with the app version code, the
 * literal android, and the channel and apptype string resources, then appending the CommonUtils
 * public arguments. The image URL is returned only when the JSON code is 1 and image_url is
 * present. When offline, on an empty reply or on any error the result is null, and onPostExecute
 * does nothing.
 */
package com.dorvalio.readnovel.task;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dorvalio.readnovel.common.Constants;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.readnovel.base.common.NetType;
import com.readnovel.base.http.HttpHelper;
import com.readnovel.base.sync.img.EasyImageLoader;
import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.LogUtils;
import com.readnovel.base.util.NetUtils;
import com.readnovel.base.util.StringUtils;
import com.xs.webad.R;

import org.json.JSONObject;

public class DownSplashTask extends EasyTask<Activity,Void,Void,String> {

	private String url;
	private String result;
	private String imageurl;
	private String code;
	private ImageView indexImg;
	public DownSplashTask(Activity act ,String url,ImageView indexImg) {
		super(act);
		this.url = url;
		this.indexImg = indexImg;
		setThreadPriority(Thread.MAX_PRIORITY);
	}

	@Override
	public String doInBackground(Void... params) {
		if(!NetUtils.checkNet().equals(NetType.TYPE_NONE)){
			String versionCode = "" + CommonUtils.getAppVersionCode(caller);
			String partner  = caller.getResources().getString(R.string.channel);
			String apptype = caller.getResources().getString(R.string.apptype);
			try {
				// The placeholders in url are filled in order with the version code, the platform,
				// the partner and the app type.
				result = HttpHelper.get(String.format(url, versionCode, "android",partner,apptype) + CommonUtils.getPublicArgs(caller), null);
				if(TextUtils.isEmpty(result)){
					return null;
				}
				JSONObject resultObj = new JSONObject(result);
				if(!resultObj.isNull("code")){
					code = resultObj.optString("code");
				}
				// Any other code, including a missing one, leaves imageurl unset and falls through
				// to return null.
				if("1".equals(code)){//可以下载启动图
					if(!resultObj.isNull("image_url")){
						imageurl = resultObj.optString("image_url");
						return imageurl;
					}
				}
			} catch (Throwable e) {
				LogUtils.error(e.getMessage(),e);
			} 
		}
		return null;
	}

	@Override
	public void onPostExecute(String imageurl) {
		// A blank URL leaves the view as it is.
		if(StringUtils.isNotBlank(imageurl)){
			EasyImageLoader mImageLoader = EasyImageLoader.getInstance(Constants.READNOVEL_IMGCACHE);
			mImageLoader.show(imageurl, indexImg, R.drawable.welcome);
			
		}
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
	}

}
