/*
 * Holds the outcome of a payment request: the constructor takes only resultStatus from a result
 * map, and the other fields are filled later through setters.
 */
package app.payment;

import java.util.Map;

public class PayResult {

	private Integer code;
	private String message;
	private String payUrl;
	private String prepayId;
	private String sign;
	private Integer status;
	private String resultStatus;

	/**
	 * Reads the answer map of Alipay's PayTask.payV2; "9000" in resultStatus means paid.
	 */
	public PayResult(Map<String, String> alipayResult) {
		// code, message, payUrl, prepayId, sign and status stay null until their setters are
		// called.
		resultStatus = alipayResult.get("resultStatus");
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public Integer getCode() {
		return code;
	}

	public String getPayUrl() {
		return payUrl;
	}

	public String getPrepayId() {
		return prepayId;
	}

	public String getSign() {
		return sign;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Unboxes the Integer status, so this throws NullPointerException if setStatus has never been
	 * called.
	 */
	public int getStatus() {
		return status;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setPayUrl(String payUrl) {
		this.payUrl = payUrl;
	}

	public void setPrepayId(String prepayId) {
		this.prepayId = prepayId;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setStatus(int status) {
		this.status = status;
	}

}
