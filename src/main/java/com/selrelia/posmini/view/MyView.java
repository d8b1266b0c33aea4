/*
 * Captures a handwritten signature: touch strokes are drawn into an off-screen bitmap shown by
 * onDraw, and each stroke's points are recorded as a list of Point in the static list. On
 * construction it recycles any previous static cache bitmap. It then either replays the stroke
 * lists held by Helper for the session or starts from a blank white bitmap. Because cachebBitmap
 * and list are static, the latest instance's image and points are what other code reads. A grey
 * prompt is drawn until e_autographRemind turns true on the first touch or on replay.
 */
package com.selrelia.posmini.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.HttpProcessor.Helper;
import com.selrelia.android.activity.ESignatrueActivity;
import com.selrelia.android.controller.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class MyView extends View {
    /**
     * 缓存用bitmap
     */
    public static Bitmap cachebBitmap;
    /**
     * 缓存用Canvas
     */
    private Canvas cacheCanvas;
    /**
     * 画笔
     */
    private Paint paint;
    /**
     * 路径
     */
    private Path path;
    /**
     * 电子签名提示文字标识
     */
    public static Boolean e_autographRemind = false;
    /**
     * 当前path 起始x坐标
     */
    private float cur_x;
    /**
     * 当前path 起始y坐标
     */
    private float cur_y;
    /**
     * 点组
     */
    private List<Point> pointList;
    /**
     * 点
     */
    private Point point = null;
    /**
     * 关键点组
     */
    public static List<List> list = null;

    /**
     * Order matters: list is replaced first so a fresh instance starts with no strokes unless
     * initBiamap loads the session's, and the old cache is recycled before a new one is allocated.
     */
    public MyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new ArrayList<List>();
        // 清除缓存
        distoryBitmap();
        initBiamap();
    }

    /**
     * 判断：是否存在签名点组
     */
    public void initBiamap() {

        paint = new Paint();
        // 抗锯齿
        paint.setAntiAlias(true);
        // 画笔宽度
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
        // 颜色
        paint.setColor(Color.BLACK);

        path = new Path();

        // 当前会话；存在签名数组时候
        if (Helper.getInstance().getE_signatrueList() != null) {
            // A stored signature is adopted as the live list, so new strokes append to it, and it
            // is replayed into a fresh cache.
            list = Helper.getInstance().getE_signatrueList();
            drawBitmap(list);
            e_autographRemind = true;
            MyApplication.getInstance().sysout(
                    "//////////////////getE_signatrueList() != null:"
                            + Helper.getInstance().getE_signatrueList());
            this.postInvalidate();
        }
        // 空白，不存在签名
        else {
            e_autographRemind = false;

            // 对cachaBitmap进行初始化
            if (Helper.getInstance().getScreenH() > 0
                    && Helper.getInstance().getScreenW() > 0) {

                MyApplication.getInstance().sysout(
                        "-------------------ScreenH():" + Helper.getInstance().getScreenH() + ";getScreenW():"
                                + Helper.getInstance().getScreenW());
                // The cache matches the screen size known to Helper, or is 1000x1000 when either
                // dimension is not positive.
                cachebBitmap = Bitmap.createBitmap(Helper.getInstance().getScreenW(),
                        Helper.getInstance().getScreenH(), Bitmap.Config.RGB_565);
            } else {
                cachebBitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.RGB_565);
            }

            cacheCanvas = new Canvas(cachebBitmap);
            cacheCanvas.drawColor(Color.WHITE);
        }
    }

    /**
     * 重放已创建签名
     * @param list2 关键点组
     */
    private void drawBitmap(List<List> list2) {

        // 对cachaBitmap进行初始化
        if (Helper.getInstance().getScreenH() > 0
                && Helper.getInstance().getScreenW() > 0) {
            cachebBitmap = Bitmap.createBitmap(Helper.getInstance().getScreenW(),
                    Helper.getInstance().getScreenH(), Bitmap.Config.RGB_565);
        } else {
            cachebBitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.RGB_565);
        }

        cacheCanvas = new Canvas(cachebBitmap);
        cacheCanvas.drawColor(Color.WHITE);

        if (list2 == null || list2.size() <= 0)
            return;

        // Each inner list is one stroke: its first point starts a new subpath and the rest join by
        // straight lines. The path is not reset between strokes, so each drawPath repaints earlier
        // strokes too, and the path stays filled afterward, so onDraw draws it again over the
        // cache.
        for (int i = 0; i < list2.size(); i++) {

            for (int j = 0; j < list2.get(i).size(); j++) {
                Point point = new Point();
                point = (Point) list2.get(i).get(j);
                int x = point.x;
                int y = point.y;

                if (j == 0)
                    path.moveTo(x, y);
                else {
                    path.lineTo(x, y);
                }
            }

            cacheCanvas.drawPath(path, paint);
        }
    }

    /**
     * 擦除绘图线条
     */
    public void clear() {
        if (null != cacheCanvas) {
            // Fills the whole cache white, then restores black for later strokes; the recorded
            // points and the open path go too.
            paint.setColor(Color.WHITE);
            cacheCanvas.drawPaint(paint);
            paint.setColor(Color.BLACK);
            cacheCanvas.drawColor(Color.WHITE);
            list.clear();
            path.reset();
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The cache holds committed strokes; the path holds the stroke in progress and is drawn
        // over it.
        canvas.drawBitmap(cachebBitmap, 0, 0, null);
        canvas.drawPath(path, paint);

        // The prompt is centred horizontally at a third of the height, using the screen size
        // stored by ESignatrueActivity rather than this view's size.
        if (e_autographRemind == false) {

            // 设置提示文字画笔
            Paint paint02 = new Paint();
            paint02.setColor(Color.GRAY);
            paint02.setStyle(Paint.Style.STROKE);
            paint02.setStrokeWidth(1);
            paint02.setTextSize(20);
            paint02.setTextAlign(Paint.Align.CENTER);
            paint02.setAntiAlias(true);
            canvas.drawText(
                    "请在此输入您的电子签名",
                    ESignatrueActivity.screenWidth / 2,
                    ESignatrueActivity.screenHeight / 3, paint02);
        }
    }

    /**
     * 对cacheBitmap尺寸进行改变
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int curw = cachebBitmap != null ? cachebBitmap.getWidth() : 0;
        int curh = cachebBitmap != null ? cachebBitmap.getHeight() : 0;

        // The cache only grows: a smaller size keeps it, a larger one copies the old content to
        // the top-left of a white one. Example: 1000x1000 cache with a 1080x900 view gives
        // 1080x1000.
        if (curw >= w && curh >= h) {
            return;
        }

        if (curw < w)
            curw = w;
        if (curh < h)
            curh = h;

        Bitmap newBitmap = Bitmap.createBitmap(curw, curh, Bitmap.Config.RGB_565);

        Canvas newCanvas = new Canvas();
        newCanvas.setBitmap(newBitmap);
        newCanvas.drawColor(Color.WHITE);

        if (cachebBitmap != null) {
            newCanvas.drawBitmap(cachebBitmap, 0, 0, null);
        }

        cachebBitmap = newBitmap;
        cacheCanvas = newCanvas;

    }

    /**
     * 触摸绘制签名并记录关键点
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        e_autographRemind = true;
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                cur_x = x;
                cur_y = y;
                // Each finger-down begins a new stroke list appended to list, holding the down
                // point.
                path.moveTo(cur_x, cur_y);
                pointList = new ArrayList<Point>();
                point = new Point();
                point.x = (int) x;
                point.y = (int) y;
                pointList.add(point);
                list.add(pointList);
                break;

            case MotionEvent.ACTION_MOVE:
                // The control point is the path's current point, so each move adds what is
                // effectively a straight segment; coordinates are recorded truncated to int.
                path.quadTo(cur_x, cur_y, x, y);
                cur_x = x;
                cur_y = y;
                point = new Point();
                point.x = (int) x;
                point.y = (int) y;

                // Points go to the last stroke; if list is empty, such as after clear()
                // mid-stroke, the current pointList is appended to and added back.
                if (list.size() > 0) {
                    pointList = (ArrayList) list.get(list.size() - 1);
                    pointList.add(point);
                } else {
                    pointList.add(point);
                    list.add(pointList);
                }
                break;
            case MotionEvent.ACTION_UP:

                // Finger-up commits the stroke to the cache bitmap and empties the path, so onDraw
                // then shows it from the cache only.
                cacheCanvas.drawPath(path, paint);
                path.reset();
                break;
        }
        invalidate();
        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    /**
     * 回收缓存bitmap
     */
    private void distoryBitmap() {

        // Only a not-yet-recycled bitmap is recycled, so repeated calls do nothing more.
        if (cachebBitmap != null && !cachebBitmap.isRecycled()) {
            cachebBitmap.recycle();
            MyApplication
                    .getInstance()
                    .sysout(
                            ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>myview cachebBitmap distoryBitmap");
        }

    }

    /**
     * 重置签名提示标识
     */
    public static void resetSignatureTip() {
        // Static, so the prompt can be re-enabled without an instance; it takes effect on the next
        // onDraw.
        e_autographRemind = false;
    }
}
