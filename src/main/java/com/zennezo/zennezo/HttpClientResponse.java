/*
 * Carries an HTTP exchange's outcome back to callers: the status or failure code, the raw body
 * bytes and the content type.
 */
package com.zennezo.zennezo;

/**
 * Plain holder of an HTTP reply: its status code, body and content type.
 */
public class HttpClientResponse {
	public int code;
	public byte[] data;
	public String contentType;

	public HttpClientResponse(int code, byte[] data, String contentType) {
		this.code = code;
		this.data = data;
		this.contentType = contentType;
	}
}
