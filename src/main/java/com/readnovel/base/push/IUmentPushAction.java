/*
 * A handler that UmengPush asks through accept before passing it a parsed push message.
 */
package com.readnovel.base.push;

import android.content.Context;

/**
 * 推送动作：accept判断能否处理该类型，deal处理推送消息。
 */
public interface IUmentPushAction {

	boolean accept(int actionType);

	void deal(Context context, UmentPushActionBean umMessage);
}
