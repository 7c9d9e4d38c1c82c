/*
 * Holds a payment response as four strings: a success flag, the content, its sign and the sign
 * type, with plain getters and setters.
 */
package com.dorvalio.readnovel.beans;

public class AliPayBean {
	private String success;
	private String content;
	private String sign;
	private String sign_type;
	public String getContent() {
		return content;
	}
	public String getSign() {
		return sign;
	}
	public String getSign_type() {
		return sign_type;
	}
	public String getSuccess() {
		return success;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setSign(String sign) {
		this.sign = sign;
	}
	public void setSign_type(String sign_type) {
		this.sign_type = sign_type;
	}
	public void setSuccess(String success) {
		this.success = success;
	}
	@Override
	public String toString() {
		// Prints every field, sign included, in a fixed bracketed format.
		return "AliPayBean [success=" + success + ", content=" + content + ", sign=" + sign + ", sign_type=" + sign_type + "]";
	}
	
	
	
}
