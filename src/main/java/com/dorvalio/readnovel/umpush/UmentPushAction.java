/*
 * Maps each push-message action type to the screen it opens. accept matches a constant to its
 * number, so accept(6) is true only for bookInfo, and deal starts the screen. Types 1 to 5 open
 * MainActivity and pass a different R.id as the "id" extra. Type 6 opens the book detail screen
 * for the message's book id, and type 7 opens ReadingActivity with the message's url, title and
 * sorce.
 */
package com.dorvalio.readnovel.umpush;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.readnovel.base.push.IUmentPushAction;
import com.readnovel.base.push.UmentPushActionBean;
import com.xs.webad.R;
import com.xs.cn.activitys.MainActivity;
import com.xs.cn.activitys.Novel_sbxxy;
import com.xs.cn.activitys.ReadingActivity;

public enum UmentPushAction implements IUmentPushAction {

	bookShelf(1) {
		@Override
		public void deal(Context context, UmentPushActionBean umMessage) {
			// 跳到书架
			Intent intent = new Intent(context, MainActivity.class);
			// deal gets a plain Context, not an Activity, and Android requires
			// FLAG_ACTIVITY_NEW_TASK to start an activity from outside an Activity. Each constant
			// sets it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("id", R.id.main_bookshelf);
			context.startActivity(intent);
		}
	},
	bookCity(2) {
		@Override
		public void deal(Context context, UmentPushActionBean umMessage) {
			// 跳到书库
			Intent intent = new Intent(context, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("id", R.id.main_bookcity);
			context.startActivity(intent);
		}
	},
	bookPaiHang(3) {
		@Override
		public void deal(Context context, UmentPushActionBean umMessage) {
			// 跳到排行榜页
			Intent intent = new Intent(context, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("id", R.id.main_paihang);
			context.startActivity(intent);
		}
	},
	bookSearch(4) {
		@Override
		public void deal(Context context, UmentPushActionBean umMessage) {
			// 跳到搜索页
			Intent intent = new Intent(context, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("id", R.id.main_booksearch);
			context.startActivity(intent);
		}
	},
	bookPersonCenter(5) {
		@Override
		public void deal(Context context, UmentPushActionBean umMessage) {
			// 跳到个人中心
			Intent intent = new Intent(context, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("id", R.id.main_usercenter);
			context.startActivity(intent);
		}
	},
	bookInfo(6) {
		@Override
		public void deal(Context context, UmentPushActionBean umMessage) {
			Intent intent = new Intent(context, Novel_sbxxy.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle bx=new Bundle();
			// The numeric book id is passed as a String under "Articleid", inside a Bundle that
			// travels as the "newbook" extra.
			bx.putString("Articleid", String.valueOf(umMessage.getBookId()));
			intent.putExtra("newbook", bx);
			context.startActivity(intent);
		}
	},
	action(7) {
		@Override
		public void deal(Context context, UmentPushActionBean message) {
			// A null message opens nothing. This constant passes the url on unchanged.
			if(message != null){
				// ReadingActivity adds the public args when it loads the url.
				String url = message.getUrl();
				Intent featured = new Intent(context, ReadingActivity.class);
				featured.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				featured.putExtra("url", url);
				featured.putExtra("title", message.getTitle());
				featured.putExtra("sorce", message.getSorce());
				context.startActivity(featured);
			}
		}
	};

	UmentPushAction(int actionType) {
		this.actionType = actionType;
	}

	/**
	 * Fixed per constant by its constructor argument, from 1 to 7, and compared by accept.
	 */
	private int actionType;

	@Override
	public boolean accept(int actionType) {
		return this.actionType == actionType;
	}

	@Override
	public abstract void deal(Context context, UmentPushActionBean umMessage);

	public int getActionType() {
		return actionType;
	}

}
