/*
 * Routes a push message to the first UmentPushAction constant, in declaration order, whose accept
 * returns true for the message's action type. accept and deal use the same lookup, so deal does
 * nothing for a type that accept rejects.
 */
package com.dorvalio.readnovel.umpush;

import android.content.Context;

import com.readnovel.base.push.IUmentPushAction;
import com.readnovel.base.push.UmentPushActionBean;

/**
 * 推送动作的分发：把推送交给能处理其类型的UmentPushAction。
 */
public class UmentPushGetAction implements IUmentPushAction {
	/**
	 * Created eagerly and shared through getInstance.
	 */
	private static final UmentPushGetAction instance = new UmentPushGetAction();

	public static UmentPushGetAction getInstance() {
		return instance;
	}

	@Override
	public boolean accept(int actionType) {
		return find(actionType) != null;
	}

	@Override
	public void deal(Context context, UmentPushActionBean umMessage) {
		UmentPushAction action = find(umMessage.getActionType());
		if (action != null) {
			action.deal(context, umMessage);
		}
	}

	private UmentPushAction find(int actionType) {
		for (UmentPushAction action : UmentPushAction.values()) {
			if (action.accept(actionType)) {
				return action;
			}
		}
		return null;
	}
}
