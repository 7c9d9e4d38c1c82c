/*
 * Seeds the bookshelf with starter books, chosen either from a fixed default list or by picking
 * titles from the resource lists of the categories the user selected, capped at three. In the
 * background it installs the chosen books, records the newbie-guide version as shown, and reloads
 * the bookshelf fragment's list and count from its database adapter. On completion it removes the
 * hosting fragment, leaves fullscreen, re-enables the sliding menu and lets the bookshelf fragment
 * finish its setup.
 */
package com.dorvalio.readnovel.task;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.WindowManager;

import com.dorvalio.readnovel.common.MainTabFragEnum;
import com.dorvalio.readnovel.db.orm.dao.impl.VersionShowDao;
import com.dorvalio.readnovel.db.orm.dao.impl.VersionShowDao.VersionShowEnum;
import com.dorvalio.readnovel.fragment.BookShelfFragment;
import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.singlebook.InitLocalBook;
import com.xs.webad.R;
import com.xs.cn.activitys.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * 本地书籍
 */
public class LocalBookTask extends EasyTask<Fragment, Void, Void, Void> {
	
	boolean isdefault=false;
	List<String> initbooks; 
	List<String> contenttype=null;
	String[] bookTypes=null;
	private MainActivity mainActivity;
	
	ProgressDialog pd=null;
	
	public LocalBookTask(Fragment fragment,boolean isdefault,List<String> list) {
		super(fragment);
		this.isdefault=isdefault;
		this.contenttype=list;
		bookTypes=fragment.getResources().getStringArray(R.array.book_type);
		initbooks=Arrays.asList(fragment.getResources().getStringArray(R.array.initbooks));
		mainActivity = (MainActivity) fragment.getActivity();
	}
	
	@Override
	public Void doInBackground(Void... params) {
		// This local list shadows the default-book field; the field is read only to seed it.
		List<String> initbooks=new ArrayList<String>();
		if(isdefault){
			initbooks.addAll(this.initbooks);
			
		}else{
			List<String> list = getBookByClass(this.contenttype);
			if(list!=null&&!list.isEmpty()){
				for(String str:list){
					if(str!=null&&!"".equals(str)&&!initbooks.contains(str)){
						// Caps the result at MAX_CLASS_SIZE because getBookByClass can return a
						// whole category list when one type is chosen, so only its first three
						// distinct non-empty titles are kept.
						if(initbooks.size()<MAX_CLASS_SIZE){
							initbooks.add(str);
						}
						
					}
				}
				list.clear();
			}
		}

		// Falls back to the defaults when no category matched or no titles were picked.
		if(initbooks.isEmpty()){
			initbooks.addAll(this.initbooks);
		}
		
		InitLocalBook.initLocalBookWithSex(caller.getActivity(), initbooks);
		
		//当前版本为：新手指南版本
		VersionShowDao.getInstance().update(VersionShowEnum.newbie_guide);
		
		final BookShelfFragment bsF=(BookShelfFragment)MainTabFragEnum.bookshelf.getFrag();
		bsF.setList(bsF.getDbAdapter().queryMyBFData(bsF.getList(), "-1"));
	    bsF.setTotalCount((int) bsF.getDbAdapter().queryMyBFCount("-1"));
		return null;
	}
	
	/**
	 * 0 :宗统豪门，1:穿越假空，2:都市小说，3:古代言情，4:玄幻奇幻，5:仙侠魔幻，6:武侠仙侠，7:都市青春，8:网游竞技，9:灵异推理
	 */
	final static private int MAX_CLASS_SIZE = 3;
	/**
	 * Maps each selected type to its title array by comparing it with the book_type entries in
	 * order, keying the map by a running counter "0", "1", and so on that counts only matched
	 * types. Branching uses the size of types, which also counts unmatched entries. With one type,
	 * every title of that category is returned. With two, the first list the key set yields gives
	 * two distinct titles and the next gives one, for three in all. With three or more, each list
	 * gives one title until three are collected.
	 */
	public List<String> getBookByClass(List<String> types){
		List<String> list=new ArrayList<String>();
		Map<String, List<String>> map=new HashMap<String, List<String>>();
		if(types==null||types.isEmpty()){
			return list;//分类为空时直接返回空
		}
		int i=0;
		for(String type:types){
			if(bookTypes[0].equals(type)){
				map.put(i+"",Arrays.asList(caller.getResources().getStringArray(R.array.zongtonghaomen)));
				i++;
			}else if (bookTypes[1].equals(type)) {
				map.put(i+"",Arrays.asList(caller.getResources().getStringArray(R.array.chuanyuejiakong)));
				i++;
			}else if (bookTypes[2].equals(type)) {
				map.put(i+"",Arrays.asList(caller.getResources().getStringArray(R.array.dushixiaoshuo)));
				i++;
			}else if (bookTypes[3].equals(type)) {
				map.put(i+"",Arrays.asList(caller.getResources().getStringArray(R.array.gudaiyanqing)));
				i++;
			}else if (bookTypes[4].equals(type)) {
				map.put(i+"",Arrays.asList(caller.getResources().getStringArray(R.array.xuanhuanqihuan)));
				i++;
			}else if (bookTypes[5].equals(type)) {
				map.put(i+"",Arrays.asList(caller.getResources().getStringArray(R.array.xianxiamohuan)));
				i++;
			}else if (bookTypes[6].equals(type)) {
				map.put(i+"",Arrays.asList(caller.getResources().getStringArray(R.array.wuxiaxianxia)));
				i++;
			}else if (bookTypes[7].equals(type)) {
				map.put(i+"",Arrays.asList(caller.getResources().getStringArray(R.array.dushiqingchun)));
				i++;
			}else if (bookTypes[8].equals(type)) {
				map.put(i+"",Arrays.asList(caller.getResources().getStringArray(R.array.wangyoujingji)));
				i++;
			}else if (bookTypes[9].equals(type)) {
				map.put(i+"",Arrays.asList(caller.getResources().getStringArray(R.array.lingyituilikehuan)));
				i++;
			}
		}
		if(types.size()==0||types.size()==1){
			Set<String> set = map.keySet();
			for(String str:set){
				if(str!=null&&!"".equals(str)&&map.get(str)!=null){
					list.addAll(map.get(str));
				}
			}
		}else if(types.size()>1){
			int t=0;
			Set<String> set = map.keySet();
			for(String s:set){
				List<String> l = map.get(s);
				if(l!=null){
					if(t==0&&types.size()==2){
						//两个分类时 从第一个分类中随机取两个
						if( l!=null&&l.size()>1){
							for(int in=0;in<2;in++){
								if(list.size()<MAX_CLASS_SIZE){
									String str=l.get(randomInt());
									if(str!=null&&!"".equals(str)&&!list.contains(str)){
										list.add(str);									
									}else{
										in--;
								
									}
								}else{
									break;
								}
							}
							t++;
						}
					}else if(list.size()<MAX_CLASS_SIZE){
						// Makes up to three random draws for one new title; if every draw hits a
						// duplicate or an empty entry, this list adds nothing.
						for(int ii=0;ii<MAX_CLASS_SIZE;ii++){
							String str=l.get(randomInt());
							if(str!=null&&!"".equals(str)&&!list.contains(str)){
								list.add(str);
								break;
							}
						}
					}
				}
				
			}
		}
		map.clear();
		return list;
	}
	
	
	/**
	 * Returns 0, 1 or 2, so selections only ever come from the first three titles of a category
	 * list.
	 */
	private int randomInt() {
		int i=new Random().nextInt(MAX_CLASS_SIZE);
		return i>=MAX_CLASS_SIZE?0:i;
	}
	@Override
	public void onPostExecute(Void obj) {
		
			//回到主activity的视图，并重设参数变量
    	FragmentManager fm = caller.getActivity().getSupportFragmentManager();
		// commitAllowingStateLoss lets the removal go through even if the activity has already
		// saved its state.
		fm.beginTransaction().setCustomAnimations(R.anim.alpha_in, R.anim.alpha_out).remove(caller).commitAllowingStateLoss();
		caller.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mainActivity.getSlidingMenu().setSlidingEnabled(true);
			
			BookShelfFragment bf=(BookShelfFragment)MainTabFragEnum.bookshelf.getFrag();
			bf.initPost();
		
	}
}
