/*
 * Carries one request through HttpProcessor. The param string is posted as is to httpUrlString
 * followed directly by methodName, with no separator, so the base URL needs its trailing slash.
 * The reply goes back to delegate with msgId unchanged.
 */
package com.HttpProcessor;

/**
 * One request: the form body, the base URL and action it goes to, and who gets the reply.
 */
public class HttpRequestBlock {
	private String requestParamString;
	/**
	 * Called on the main thread with the reply. It has to be set before the block is queued, or
	 * the posted callback throws.
	 */
	private IhttpDataReceived delegate;
	private String methodName;
	/**
	 * Returned unchanged with the reply, so one delegate can tell its requests apart.
	 */
	private int msgId;
	private String httpUrlString;
	private String httpMethod;

	public String getRequestParamString() { return requestParamString; }
	public void setRequestParamString(String params) { this.requestParamString = params; }

	public IhttpDataReceived getDelegate() { return delegate; }
	public void setDelegate(IhttpDataReceived delegate) { this.delegate = delegate; }

	public String getMethodName() { return methodName; }
	public void setMethodName(String methodName) { this.methodName = methodName; }

	public int getMsgId() { return msgId; }
	public void setMsgId(int msgId) { this.msgId = msgId; }

	public String getHttpUrlString() { return httpUrlString; }
	public void setHttpUrlString(String url) { this.httpUrlString = url; }

	public String getHttpMethod() { return httpMethod; }
	public void setHttpMethod(String httpMethod) { this.httpMethod = httpMethod; }
}
