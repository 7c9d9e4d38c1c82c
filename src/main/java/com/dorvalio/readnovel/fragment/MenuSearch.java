/*
 * Hosts a pull-to-refresh web page for the search index and loads it lazily, at most once per
 * fragment instance: directly in onActivityCreated when the static isClick flag is set, or on the
 * first setUserVisibleHint call that finds the fragment visible. init binds views from the
 * activity, exposes a JavaScript bridge under the name xs, shows the retry layout on load errors
 * and routes taps on the search box to SearchActivity. loadData builds the request URL from the
 * fields init filled and loads it, both at first and on every retry.
 */
package com.dorvalio.readnovel.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvalio.readnovel.base.BaseFragment;
import com.dorvalio.readnovel.beans.WebView;
import com.dorvalio.readnovel.common.JavaScript;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.dorvalio.readnovel.utils.OffLineLogUtils;
import com.dorvalio.readnovel.utils.Util;
import com.dorvalio.readnovel.view.PullRefreshWebView;
import com.readnovel.base.util.PhoneUtils;
import com.readnovel.singlebook.DataCallBack;
import com.xs.webad.R;
import com.xs.cn.activitys.SearchActivity;

public class MenuSearch extends BaseFragment
{
    private WebView webView;

    /**
     * versionCode, srcid, pt and imei are filled once by init and reused on every retry.
     */
    private String           versionCode;

    private String           srcid;

    private String           pt;

    private String           imei;

    private TextView         search_et;
    
    private Button retryBtn;
    
    private RelativeLayout retrylayout;
    
    // 为true时在onActivityCreated中直接初始化
    public static boolean isClick=false;
    /**
     * Set after either init path runs, so neither path loads the page a second time.
     */
    private boolean mHasLoadedOnce = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        OffLineLogUtils.writeUserActionRecord(",11|");
       // isClick is reset once used, so a later creation waits for visibility instead of loading
       // at once.
       if(isClick) {
           init();
           mHasLoadedOnce = true;
           isClick=false;
       }

    }


    public void init()
    {
       
        // All views come from the activity, so init needs the menu_search layout already attached
        // there.
        retrylayout=(RelativeLayout) getActivity().findViewById(R.id.search_network_unvaliable);
        webView = ((PullRefreshWebView) (getActivity().findViewById(R.id.webview)))
                .getRefreshableView();
        search_et = (TextView) getActivity().findViewById(R.id.search_et);
        retryBtn = (Button) getActivity().findViewById(R.id.search_retry);
        versionCode = Util.getVersionCode();
        srcid = getActivity().getResources().getString(R.string.channel);
        pt = getActivity().getResources().getString(R.string.apptype);
        imei = PhoneUtils.getPhoneImei(getActivity());
        webView.addJavascriptInterface(
                JavaScript.newInstance(getActivity(), webView), "xs");

        webView.setonReceiveErrorCallBack(new DataCallBack()
        {

            @Override
            public void callBack(Object data)
            {
                // Any load error reveals the retry layout; loadData hides it again before the next
                // attempt.
                retrylayout.setVisibility(View.VISIBLE);
            }
        });
        webView.setShowProcessDialog(true);
        search_et.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OffLineLogUtils.writeUserActionRecord(",1102|");
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
        });
        
        retryBtn.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v) {
            	        loadData();
                
            }
        });
       loadData();
    }
    
    private void loadData(){
        // Returns early when detached, since the public arguments below need the activity.
        if(getActivity()==null){
            return;
        }

        if(retrylayout.isShown()){
            retrylayout.setVisibility(View.GONE);
        }
        // The query carries version, channel, app type and device IMEI, followed by the shared
        // arguments from CommonUtils.getPublicArgs.
        String url = String.format("https://opendata.bookstore.example/web/store.php?a=search_index&ct=android&v=%s&srcid=%s&pt=%s&imei=%s",
                versionCode, srcid, pt, imei)
                + CommonUtils.getPublicArgs(getActivity());
      
        webView.loadUrl(url);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.menu_search, container, false);
    }
    

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	        // 首次对用户可见时才加载
	        if (isVisible()&&isVisibleToUser && !mHasLoadedOnce&&this.getActivity()!=null) {
	            	 init();
	            mHasLoadedOnce = true;
	    }
	        super.setUserVisibleHint(isVisibleToUser);
	}

}
