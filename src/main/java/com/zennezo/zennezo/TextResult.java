/*
 * Holds a byte array with its width and height as public fields.
 */
package com.zennezo.zennezo;

public class TextResult {
	public byte[] data;
	public int width;
	public int height;
}
