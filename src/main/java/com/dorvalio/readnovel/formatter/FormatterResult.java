/*
 * Carries the status and message that formatFile returns; TxtFormatter sets the message only when
 * parsing fails.
 */
package com.dorvalio.readnovel.formatter;

/**
 * 解析结果：状态 0 成功，-1 失败（附失败信息）
 */
public class FormatterResult {
	private int formatterStatus;
	private String formatterMessage;

	public int getFormatterStatus() {
		return formatterStatus;
	}

	public void setFormatterStatus(int formatterStatus) {
		this.formatterStatus = formatterStatus;
	}

	public String getFormatterMessage() {
		return formatterMessage;
	}

	public void setFormatterMessage(String formatterMessage) {
		this.formatterMessage = formatterMessage;
	}
}
