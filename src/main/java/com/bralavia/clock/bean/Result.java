package com.bralavia.clock.bean;

/**
 * Outcome of one PostService request: whether it succeeded, the server's message and the data.
 */
public class Result {

	private boolean success;
	private String statusmsg;
	private Object data;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getStatusmsg() {
		return statusmsg;
	}

	public void setStatusmsg(String statusmsg) {
		this.statusmsg = statusmsg;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
