/*
 * Single-method callback that hands one result of type T back to the caller.
 */
package com.readnovel.singlebook;

/**
 * 结果回调
 */
public interface DataCallBack<T> {
	void callBack(T obj);
}
