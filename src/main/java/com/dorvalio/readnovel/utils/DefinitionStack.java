/*
 * A plain Stack with no added behaviour; serialVersionUID is fixed because Stack is Serializable.
 */
package com.dorvalio.readnovel.utils;

import java.util.Stack;

/**
 * 后进先出的栈（充值中心用它记下被移走的视图）
 */
public class DefinitionStack<T> extends Stack<T> {
	private static final long serialVersionUID = 1L;
}
