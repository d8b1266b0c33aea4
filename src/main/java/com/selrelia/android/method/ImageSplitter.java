/*
 * Stretches a bitmap to a larger width or height by keeping its two halves and repeating the
 * one-pixel line between them to fill the gap, like a three-part stretchable image. Each split
 * cuts the source into three pieces held in ImagePiece objects. It then builds the middle strip by
 * drawing the one-pixel slice once per pixel of the gap. Finally it composes the first half, the
 * strip and the second half onto a new ARGB_8888 bitmap. A single shared instance is reached
 * through getInstance().
 */
package com.selrelia.android.method;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.selrelia.android.controller.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class ImageSplitter {
	
	static ImageSplitter s_instance;

	
	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static ImageSplitter getInstance()
	{
		if (s_instance == null) {
			s_instance = new ImageSplitter();
		}
		return s_instance;
	}

	public Bitmap coverImage(Bitmap bottomBitmap,Bitmap superBitmap){
	    
	    return null;
	}

/**
 * Widens bitmap to w pixels; a w smaller than the source width returns the source unchanged.
 * Example with width 100 and w 160: the left piece is columns 0-48, the slice is column 49, and
 * the right piece is columns 50-99. addW is then 99, so the strip is 61 wide and lands at x 49,
 * and the right piece lands at 160-50=110.
 */
public  Bitmap y3Split(Bitmap bitmap, int w) {
		
		int SPLIT_NUM = 3;
		// 当前只支持3等分
		int sx = w ;  
		
		List<ImagePiece> piecesLsit = new ArrayList<ImagePiece>(SPLIT_NUM);
		
		int sy = bitmap.getWidth();
		MyApplication.getInstance().println("bitmap.getWidth():" + sy);
		int sh = bitmap.getHeight();
		if (sx < sy){
	        MyApplication.getInstance().println("2222222222222222222222222222:" + sx);
	        return bitmap;
		}
		
		int addW = 0;
        for (int i = 0; i < SPLIT_NUM; i++)
        {
            ImagePiece piece = new ImagePiece();
            piece.index = i;            
            int sw;
            if (i == 0){
                sw = sy / 2 - 1;
                addW = addW + sw;
                piece.bitmap = Bitmap.createBitmap(bitmap, 0, 0, sw,  sh);
                piecesLsit.add(piece);
            }
            if (i==1){
                sw = 1; 
                piece.bitmap = Bitmap.createBitmap(bitmap, sy / 2-1, 0, sw,  sh);
                piecesLsit.add(piece);
            }
            if (i == 2) {
                sw = sy - sy/2;
                addW = addW + sw;
                piece.bitmap = Bitmap.createBitmap(bitmap, sy/2, 0, sw ,  sh);
                piecesLsit.add(piece);
            }
        }
        
        // 等比拉伸中间一条，并组合图片
        int sw = sx - addW;        
        Bitmap centerBitmap = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(centerBitmap);
        // One draw per column copies the slice into every column of the strip.
        for (int i  = 0; i < sw; i++){
            canvas.drawBitmap(piecesLsit.get(1).bitmap, i, 0, null);
        }
        Bitmap resultBitmap = Bitmap.createBitmap(sx, sh, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(piecesLsit.get(0).bitmap, 0, 0, null);      
        canvas.drawBitmap(centerBitmap, sy / 2-1, 0, null);
        canvas.drawBitmap(piecesLsit.get(2).bitmap, sx-(sy - sy/2), 0, null);       

        return resultBitmap;
	}
	


    /**
     * Same as y3Split turned vertical, but a target h smaller than the source height returns null
     * instead of the source; here sx holds the height and sw the width.
     */
    public  Bitmap x3Split(Bitmap bitmap, int h) {
        
        int SPLIT_NUM = 3;
        // 当前只支持3等分
        int sh = h ;  
        
        List<ImagePiece> piecesLsit = new ArrayList<ImagePiece>(SPLIT_NUM);
        
        int sw = bitmap.getWidth();
        int sx = bitmap.getHeight();
        if (sh < sx){
            return null;
        }
        
        int dtaY = 0;
        for (int i = 0; i < SPLIT_NUM; i++)
        {
            ImagePiece piece = new ImagePiece();
            piece.index = i;            
            int sy;
            if (i == 0){
                sy = sx / 2 - 1;
                dtaY = dtaY + sy;
                piece.bitmap = Bitmap.createBitmap(bitmap, 0, 0, sw,  sy);
                piecesLsit.add(piece);
            }
            if (i==1){
                sy = 1; 
                piece.bitmap = Bitmap.createBitmap(bitmap,0, sx / 2-1 , sw,  sy);
                piecesLsit.add(piece);
            }
            if (i == 2) {
                sy = sx - sx/2;
                dtaY = dtaY + sy;
                piece.bitmap = Bitmap.createBitmap(bitmap,0, sx/2, sw ,  sy);
                piecesLsit.add(piece);
            }
        }
        
        // 等比拉伸中间一条，并组合图片
        int sy = sh - dtaY;        
        Bitmap centerBitmap = Bitmap.createBitmap(sw, sy, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(centerBitmap);
        for (int i  = 0; i < sy; i++){
            canvas.drawBitmap(piecesLsit.get(1).bitmap, 0, i , null);
        }
        Bitmap resultBitmap = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(piecesLsit.get(0).bitmap, 0, 0, null);      
        canvas.drawBitmap(centerBitmap, 0, sx / 2-1, null);
        canvas.drawBitmap(piecesLsit.get(2).bitmap, 0, sh-(sx- sx/2), null);       
        
        return resultBitmap;
    }

}
