/*
 * Removes a book from the bookshelf in the background and refreshes the shelf list on the UI
 * thread. A logged-in user with no network gets the book removed locally and marked unsynchronized
 * in LocalStore, and the task reports failure. With a network, the server favourite is cancelled
 * first, and local removal happens only when the server answers del = 1. A guest's book is removed
 * locally under uid -1. onPreExecute opens the progress dialog that onPostExecute cancels, and the
 * list is reloaded whatever the outcome.
 */
package com.dorvalio.readnovel.task;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.dorvalio.readnovel.adapters.ListViewNewAdapt;
import com.dorvalio.readnovel.beans.BFBook;
import com.dorvalio.readnovel.beans.SynMyfavorResultBean;
import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.FileUtils;
import com.dorvalio.readnovel.common.LocalStore;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.fragment.BookShelfFragment;
import com.readnovel.base.common.NetType;
import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.JsonUtils;
import com.readnovel.base.util.NetUtils;
import com.readnovel.base.util.ViewUtils;
import com.xs.webad.R;
import com.xs.cn.http.HttpImpl;

public class DelBookTask extends EasyTask<BookShelfFragment,Void,Void,Boolean>{
	private ProgressDialog pd;
	private BFBook bfBook;
	/**
	 * Stays -1 for guests and is replaced with the user's uid otherwise; notifyDataSetChanged
	 * queries the shelf with it.
	 */
	private String uid = "-1";
	public DelBookTask(BookShelfFragment caller,BFBook bfBook){
		super(caller);
		this.bfBook = bfBook;
	}
	
	private void notifyDataSetChanged(){
		// The open popup is dismissed, the list reread and lastIndex reset before it is redrawn.
		if(caller.getCurpop() != null && caller.getCurpop().isShowing()){
			caller.getCurpop().dismiss();
		}
		caller.setList(caller.getDbAdapter().queryMyBFData(caller.getList(), uid));
		if(caller.getAdapt() instanceof ListViewNewAdapt){
			((ListViewNewAdapt) caller.getAdapt()).lastIndex = -1;
		}
		caller.getAdapt().notifyDataSetChanged();
	}
	
	@Override
	public Boolean doInBackground(Void... params) {
		boolean isSuccess = true;
		try {
			User user = UserHelper.getInstance().getUser();
			if (user != null&&user.getUid() != null) {
				uid = user.getUid();
				if(NetUtils.checkNet().equals(NetType.TYPE_NONE)){
					FileUtils.delLocal(caller.getActivity(), bfBook.getArticleid(), 0, user.getUid());//删除,更新数据库
					LocalStore.setUnSychronizedBooks(caller.getActivity(), bfBook.getArticleid());//标记为未同步
					// An offline delete counts as a failure, so the failed toast shows even though
					// the local copy is already gone.
					isSuccess = false;
				}else{
					SynMyfavorResultBean synResult = JsonUtils.fromJson(HttpImpl.synMyfavor(caller.getActivity(), user.getUid(), user.getToken(), "",bfBook.getArticleid()).toString(),SynMyfavorResultBean.class);//取消收藏
					if(synResult!=null&&"1".equals(synResult.getDel()))
						FileUtils.delLocal(caller.getActivity(), bfBook.getArticleid(), 0, user.getUid());//删除,更新数据库
					// isSuccess is true here whether or not the server returned del = 1.
					isSuccess = true;
				}
			}else if(user == null||user.getUid() == null){//游客登录
				isSuccess = true;
				FileUtils.delLocal(caller.getActivity(), bfBook.getArticleid(), 0, uid);//删除,更新数据库
			}
		} catch (Throwable e) {
			e.printStackTrace();
			isSuccess = false;
		}

		return isSuccess;
	}

	@Override
	public void onPostExecute(Boolean result) {
		pd.cancel();
		if(result){
			notifyDataSetChanged();
			Toast.makeText(caller.getActivity(), caller.getActivity().getString(R.string.arrange_bookshelf_delete_success), Toast.LENGTH_SHORT).show();		
		}else{
			// The list is reloaded on failure too, because an offline delete has already changed
			// the database.
			notifyDataSetChanged();
			Toast.makeText(caller.getActivity(), caller.getActivity().getString(R.string.arrange_bookshelf_delete_failed), Toast.LENGTH_SHORT).show();
		}	
	}

	@Override
	public void onPreExecute() {
		pd = ViewUtils.progressLoading(caller.getActivity(), caller.getActivity().getString(R.string.deleting));
	}

}
