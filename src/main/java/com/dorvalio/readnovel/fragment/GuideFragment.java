/*
 * Shows a swipeable onboarding pager of three full-screen images followed by a page of ten
 * category tiles, lets the user pick up to three categories, and then starts a LocalBookTask with
 * the picks. onActivityCreated looks up guide_layout in the activity and calls initGuide, which
 * builds the pages, fills the tile labels from the book_type string array and wires every tile to
 * onClick. onClick maps a tile id to clickEvent, which toggles that tile through mHandler and
 * keeps the chosen labels in contenttype. The skip link and the experience button both hand
 * contenttype to initBook and differ only in the isSkip flag.
 */
package com.dorvalio.readnovel.fragment;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalio.readnovel.base.BaseFragment;
import com.dorvalio.readnovel.task.LocalBookTask;
import com.xs.webad.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 导读首页fragment
 */
public class GuideFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener
{

    /**
     * Created in initGuide from the views list and handed to viewPager.
     */
    private ViewPagerAdapter   vpAdapter;

    private ViewPager          viewPager;

    private List<View>         views;

    /**
     * Only the first three drawables are shown as images; on the last index initGuide inflates the
     * category page instead, so the pager always has pics.length pages.
     */
    private static final int[] pics  = { R.drawable.guide1, R.drawable.guide2,
                                     R.drawable.guide3, R.drawable.guide4 };

    private RelativeLayout     guide_layout;

    private TextView           tv_skip;
    /**
     * The ten category tiles of the last page; each one sends its clicks to onClick and holds a
     * guide_content_info label and a guide_content_state check image.
     */
    private RelativeLayout     content1_left  = null;
    private RelativeLayout     content1_right = null;
    private RelativeLayout     content2_left  = null;
    private RelativeLayout     content2_right = null;
    private RelativeLayout     content3_left  = null;
    private RelativeLayout     content3_right = null;
    private RelativeLayout     content4_left  = null;
    private RelativeLayout     content4_right = null;
    private RelativeLayout     content5_left  = null;
    private RelativeLayout     content5_right = null;

    private Button             experienceBtn  = null;
    
    /**
     * Category labels from R.array.book_type; initGuide reads indices 0 to 9, so the array needs
     * at least ten entries.
     */
    String[] bookType =null;

    /**
     * Bound to the looper of the thread that constructs the fragment; clickEvent posts every tile
     * update through it.
     */
    public Handler             mHandler = new Handler();  
    /**
     * Label and check mark of the most recently tapped tile; clickEvent overwrites both on every
     * tap before it reads them.
     */
    private TextView        content = null;
    private ImageView   selected = null;
    
    /**
     * Upper bound on contenttype; a pick beyond it is refused with a toast.
     */
    public static final int MAX_CLASS_SIZE = 3;
    
    // 已选中的分类名称
    List<String> contenttype=new ArrayList<String>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {

        // guide_layout is found through the activity rather than this fragment's own view, so it
        // must already be in the activity's hierarchy when initGuide runs.
        guide_layout = (RelativeLayout) getActivity().findViewById(R.id.guide_layout);
        initGuide();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.guide, container, false);
    }

    private void initGuide()
    {
    	bookType  = getActivity().getResources().getStringArray(R.array.book_type);
        viewPager = (ViewPager) guide_layout.findViewById(R.id.guide);
        tv_skip = (TextView) guide_layout.findViewById(R.id.tv_skip);
        // tv_skip加下划线
        tv_skip.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // 这句话的作用是tv_skip的setUnderlineText的优化
        tv_skip.getPaint().setAntiAlias(true);
        tv_skip.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	// Skipping still sends the categories picked so far, with isSkip true.
            	initBook(true);
            }
        });
        views = new ArrayList<View>();
        // 初始化图片资源
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        for (int i = 0; i < pics.length; i++)
        {
            // Pages before the last are plain image pages.
            if (i < pics.length - 1)
            {
                ImageView imageView = new ImageView(getActivity());
                imageView.setLayoutParams(mParams);
               imageView.setBackgroundResource(pics[i]);


                // Image pages also reach onClick, but they have no id that matches a tile branch,
                // so taps on them change nothing.
                imageView.setOnClickListener(this);// 加载点击事件
                views.add(imageView);
            }
            else
            {
                // Inflated without a parent, so its size comes from mParams set just below.
                final View inflate=LinearLayout.inflate(getActivity(), R.layout.guide_content, null);

                inflate.setLayoutParams(mParams);
                content1_left = (RelativeLayout) inflate.findViewById(R.id.content1_left);
                content1_left.setOnClickListener(this);
                content1_right = (RelativeLayout) inflate.findViewById(R.id.content1_right);
                content1_right.setOnClickListener(this);
                content2_left = (RelativeLayout) inflate.findViewById(R.id.content2_left);
                content2_left.setOnClickListener(this);
                content2_right = (RelativeLayout) inflate.findViewById(R.id.content2_right);
                content2_right.setOnClickListener(this);
                content3_left = (RelativeLayout) inflate.findViewById(R.id.content3_left);
                content3_left.setOnClickListener(this);
                content3_right = (RelativeLayout) inflate.findViewById(R.id.content3_right);
                content3_right.setOnClickListener(this);
                content4_left = (RelativeLayout) inflate.findViewById(R.id.content4_left);
                content4_left.setOnClickListener(this);
                content4_right = (RelativeLayout) inflate.findViewById(R.id.content4_right);
                content4_right.setOnClickListener(this);
                content5_left = (RelativeLayout) inflate.findViewById(R.id.content5_left);
                content5_left.setOnClickListener(this);
                content5_right = (RelativeLayout) inflate.findViewById(R.id.content5_right);
                content5_right.setOnClickListener(this);
                ((TextView)content1_left.findViewById(R.id.guide_content_info)).setText(bookType[0]);
                ((TextView)content1_right.findViewById(R.id.guide_content_info)).setText(bookType[1]);
                ((TextView)content2_left.findViewById(R.id.guide_content_info)).setText(bookType[2]);
                ((TextView)content2_right.findViewById(R.id.guide_content_info)).setText(bookType[3]);
                ((TextView)content3_left.findViewById(R.id.guide_content_info)).setText(bookType[4]);
                ((TextView)content3_right.findViewById(R.id.guide_content_info)).setText(bookType[5]);
                ((TextView)content4_left.findViewById(R.id.guide_content_info)).setText(bookType[6]);
                ((TextView)content4_right.findViewById(R.id.guide_content_info)).setText(bookType[7]);
                ((TextView)content5_left.findViewById(R.id.guide_content_info)).setText(bookType[8]);
                ((TextView)content5_right.findViewById(R.id.guide_content_info)).setText(bookType[9]);
                // Confirms the picks and starts the task with isSkip false.
                experienceBtn = (Button) inflate.findViewById(R.id.guide_experience);
                experienceBtn.setOnClickListener( new View.OnClickListener(){
                    public void onClick(View arg0){
                    	initBook(false);
                    }
                });
                
                views.add(inflate);
            }
          
           
        }
       

        // 设置适配器数据
        vpAdapter = new ViewPagerAdapter(views);
        
        viewPager.setAdapter(vpAdapter);
        // 设置viewPager的滑动监听
        viewPager.setOnPageChangeListener(this);
  
  
    }


    @Override
    public void onPageScrollStateChanged(int state)
    {
        // The skip link hides while the user drags and comes back once the pager is settling or
        // idle.
        if (state == ViewPager.SCROLL_STATE_DRAGGING)
        {
            tv_skip.setVisibility(View.GONE);
        }
        else if (state == ViewPager.SCROLL_STATE_IDLE || state == ViewPager.SCROLL_STATE_SETTLING)
        {
            tv_skip.setVisibility(View.VISIBLE);
        }


    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {}

    @Override
    public void onPageSelected(int position)
    {
      

    }

    /**
     * 自定义的Adapter
     * 
     */
    public class ViewPagerAdapter extends PagerAdapter
    {
        /**
         * Keeps the list built by initGuide; every page already exists, so a position indexes
         * straight into it.
         */
        public ViewPagerAdapter(List<View> views){
            this.views = views;
        }

        @Override
        public int getCount()
        {
            return views != null ? views.size() : 0;
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // Identity comparison works because instantiateItem returns the page view itself as
            // its key.
            return (view == object);
        }

        @Override
        public void destroyItem(View container, int position, Object object)
        {
            ((ViewPager) container).removeView(views.get(position));
        }

        @Override
        public void finishUpdate(View arg0)
        {}

        @Override
        public Object instantiateItem(View container, int position)
        {

            ((ViewPager) container).addView(views.get(position), 0);
            // The returned view is the key that isViewFromObject and destroyItem receive later.
            return views.get(position);
        }
        
        
        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1)
        {}
        
        @Override
        public Parcelable saveState()
        {
            // Returning null means the pager keeps no adapter state; initGuide rebuilds every page
            // instead.
            return null;
        }
        
        @Override
        public void startUpdate(View arg0)
        {}

        private List<View> views;
    }
    
    /**
     * Short toast centred on screen; clickEvent uses it for the over-limit message.
     */
    public void showToast(String msg){
            Toast t= Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
          
    }
    
    /**
     * Toggles the tile with the given id. The tile is looked up in the activity's hierarchy when
     * the posted runnable runs, and a missing tile, label or check image ends the call with no
     * change. For example, with three labels already in contenttype, tapping a fourth unselected
     * tile shows a toast and changes nothing, while tapping one of the three removes its label,
     * turns the text red, restores the normal background and hides the check.
     */
    public void clickEvent(final int id){
    	 mHandler.post(new Runnable() { 
             public void run() { 
            	 RelativeLayout content=((RelativeLayout)getActivity().findViewById(id));
            	 if(content!=null)
            	 {
            	 GuideFragment.this.content=(TextView) content.findViewById(R.id.guide_content_info);
            	 GuideFragment.this.selected=(ImageView) content.findViewById(R.id.guide_content_state);
            	 }
                 
       		  if(content==null||GuideFragment.this.content==null||GuideFragment.this.selected==null)
       		  {
       			  return;
       		  }
       		  
       		  // The label text itself is the selection key, so tiles with equal labels share one
       		  // entry.
       		  String type=GuideFragment.this.content.getText().toString();
       		  if(contenttype.contains(type)){
       			 contenttype.remove(type);
       			GuideFragment.this.content.setTextColor(Color.parseColor("#e51e35"));
       			content.setBackgroundResource(R.drawable.guide_content_bg_normal);
       			GuideFragment.this.selected.setVisibility(View.INVISIBLE);
       		  }else {
       			if(contenttype!=null&&contenttype.size()==MAX_CLASS_SIZE)
       			 {
       			    showToast("\u60a8\u6700\u591a\u53ea\u80fd\u9009\u62e9\u4e09\u4e2a\u5206\u7c7b");
					return;
       			 }
				// Below the limit the label is added and the tile switches to white text, selected
				// background and a visible check.
				contenttype.add(type);
       			GuideFragment.this.content.setTextColor(Color.WHITE);
       			content.setBackgroundResource(R.drawable.guide_content_bg_selected);
				GuideFragment.this.selected.setVisibility(View.VISIBLE);
				}	
             } 
         }); 
   	
    }
    /**
     * LocalBookTask receives the live contenttype list.
     */
    private void initBook(boolean isSkip)
    {
        LocalBookTask task=new LocalBookTask(this,isSkip,contenttype);
        task.execute();
    }

    /**
     * Sends a tile's id to clickEvent; clicks from views with any other id fall through every
     * branch.
     */
    @Override
    public void onClick(View v)
    {

        if (v.getId() == R.id.content1_left)
        {
        	clickEvent(R.id.content1_left);
        }
        else if (v.getId() == R.id.content1_right)
        {
        	clickEvent(R.id.content1_right);
	    }
        else if (v.getId() == R.id.content2_left)
        {
        	clickEvent(R.id.content2_left);
        }
        else if (v.getId() == R.id.content2_right)
        {
        	clickEvent(R.id.content2_right);
        }
        else if (v.getId() == R.id.content3_left)
        {
        	clickEvent(R.id.content3_left);
        }
        else if (v.getId() == R.id.content3_right)
        {
        	clickEvent(R.id.content3_right);
        }
        else if (v.getId() == R.id.content4_left)
        {
        	clickEvent(R.id.content4_left);
        }
        else if (v.getId() == R.id.content4_right)
        {
        	clickEvent(R.id.content4_right);
        }else if (v.getId() == R.id.content5_left)
        {
        	clickEvent(R.id.content5_left);
        }else if (v.getId() == R.id.content5_right)
        {
        	clickEvent(R.id.content5_right);
        }

    }

}
