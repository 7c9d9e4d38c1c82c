/*
 * Integer codes for a task's state: idle 1, active 2, done 3.
 */
package cn.mibetia.gamecenter.config;

public class TaskState {
	/**
	 * 空闲状态
	 */
	public static final int STATE_IDLE = 1;
	
	/**
	 * 有效状态
	 */
	public static final int STATE_ACTIVE = 2;
	
	/**
	 * 结束状态
	 */
	public static final int STATE_DONE = 3;
}
