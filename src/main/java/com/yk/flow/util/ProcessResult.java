/*
 * Generic result of a service call: a success flag, a message, a string code and a typed payload,
 * with setters that return this so a result can be built in one chain.
 */
package com.yk.flow.util;

/**
 * 业务执行结果（setter返回自身，可链式调用）
 *
 */
public class ProcessResult<T> {

	/**
	 * Starts true, so a result reports success unless setSuccess(false) is called.
	 */
	private boolean success = true;
	private String message;
	private String code;
	private T data;

	public boolean isSuccess() {
		return success;
	}

	public ProcessResult<T> setSuccess(boolean success) {
		this.success = success;
		return this;
	}

	public String getMessage() {
		return message;
	}

	public ProcessResult<T> setMessage(String message) {
		this.message = message;
		return this;
	}

	public String getCode() {
		return code;
	}

	public ProcessResult<T> setCode(String code) {
		this.code = code;
		return this;
	}

	public T getData() {
		return data;
	}

	public ProcessResult<T> setData(T data) {
		this.data = data;
		return this;
	}

}
