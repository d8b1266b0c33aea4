/*
 * Plain holder pairing a Bitmap slice with its position index.
 */
package com.selrelia.android.method;

import android.graphics.Bitmap;

public class ImagePiece {

	public int index = 0;
	public Bitmap bitmap = null;
	
	public ImagePiece() {
	}
}
