package com.telvavan.infoviewsims.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telvavan.infoviewsims.Constant;

/**
 * This class provides Signature draw functionality. Captures signature and provides image of
 * the signature.
 *
 * Different Signature properties like Stroke size, Color of Stroke etc can also be changed.
 */
public class SignatureView extends View {

    /**
     * Moves under 4 px on both axes are not added to the path, which drops jitter.
     */
    private static final float TOUCH_TOLERANCE = 4;
    private static final int STROKE_WIDTH = 7;

    private Paint bgPaint = new Paint(Color.WHITE);
    private Paint mPaint;
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Path mPath;

    private float curX, curY;

    /**
     * Set only by a move, so a tap alone does not count as a signature. Cleared by clearSignature.
     */
    boolean mSignatureThere = false;

    public SignatureView(Context ctx) {
        super(ctx);
        init();
    }

    public SignatureView(Context ctx,  AttributeSet atts) {
        super(ctx, atts);
        init();
    }

    public SignatureView(Context ctx,  AttributeSet atts, int def) {
        super(ctx, atts, def);
        init();
    }

    /**
     * initialize drawer
     */
    private void init() {
        setFocusable(true);

        mPath = new Path();

        mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(STROKE_WIDTH);
    }

    /**
     * Set preferred color of stroke
     *
     * @param paramInt color of stroke
     */
    public void setSigColor(int paramInt){
        mPaint.setColor(paramInt);
    }

    /**
     * Set color of stroke
     *
     * @param paramInt Alpha byte 0 to 255
     * @param red Red byte 0 to 255
     * @param green Green byte 0 to 255
     * @param blue Blue byte 0 to 255
     */
    public void setSigColor(int paramInt, int red, int green, int blue){
        mPaint.setARGB(paramInt, red, green, blue);
    }

    /**
     * Clear existing signature drawing
     *
     * @return clear status
     */
    public boolean clearSignature(){
        // A synthetic down/up pair ends any stroke in progress before the bitmap is wiped. It has
        // no move, so it doesn't mark a signature.
        if(mBitmap != null) createFakeMotionEvents();
        // Returns false until onSizeChanged has created the canvas.
        if(mCanvas != null) {
            mCanvas.drawColor(Color.BLACK);
            mCanvas.drawPaint(bgPaint);
            mPath.reset();
            mBitmap.eraseColor(Color.WHITE);
            invalidate();
            mSignatureThere = false;
            return true;
        }

        return false;
    }

    /**
     * Get the bitmap of signature drawn
     *
     * @return signature bitmap
     */
    public Bitmap getImage(){
        // Returns null until a stroke with movement has been drawn since the last clear. Otherwise
        // it returns the bitmap the view keeps drawing into.
        return mSignatureThere ? mBitmap : null;
    }

    /**
     * Does not mark a signature as present, so getImage still returns null until the user draws.
     */
    public void setImage(Bitmap mBitmap) {
        this.mBitmap = mBitmap;
        if(mCanvas != null) mCanvas.setBitmap(mBitmap);
        invalidate();
    }


    /**
     * Adjust size of Bitmap to view size if view is bigger. Otherwise keep the bitmap size as it is.
     *
     * @param width view width
     * @param height view height
     * @param oldWidth old view width
     * @param oldHeight old view height
     */
    @Override
    protected void onSizeChanged(int width, int height,
                                 int oldWidth, int oldHeight){
        // The bitmap only grows. Example: a 400x300 bitmap in a 500x200 view becomes 500x300, with
        // the old content kept at the top-left.
        int curW = mBitmap != null ? mBitmap.getWidth() : 0;
        int curH = mBitmap != null ? mBitmap.getHeight() : 0;

        if(curW>=width && curH>=height) return;

        if(curW < width) curW = width;
        if(curH < height) curH = height;

        Bitmap newBitmap = Bitmap.createBitmap(curW, curH,
                Bitmap.Config.ARGB_8888);
        newBitmap.eraseColor(Color.WHITE);
        Canvas newCanvas = new Canvas();
        newCanvas.setBitmap(newBitmap);
        Bitmap bitmapImage = Constant.getBitmapImage();

        if(mBitmap != null) {
            newCanvas.drawBitmap(mBitmap, 0, 0, null);
        } else if(bitmapImage != null && Constant.getSignature()){
            newCanvas.drawBitmap(bitmapImage,0, 0, null);
        }
        mBitmap = newBitmap;
        mCanvas = newCanvas;

    }

    /**
     * Create motion events as it emulates touch and move
     */
    private void createFakeMotionEvents(){
        // Both events have the same down time, an event time 100 ms later, the point (1,1) and no
        // meta state.
        MotionEvent fakeMotionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis()+100, MotionEvent.ACTION_DOWN , 1.0f, 1.0f, 0);
        MotionEvent fakeMotionEvent2 = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis()+100, MotionEvent.ACTION_UP, 1.0f, 1.0f, 0);

        onTouchEvent(fakeMotionEvent);
        onTouchEvent(fakeMotionEvent2);
    }


    /**
     * Draw the view
     *
     * @param canvas view canvas
     */
    @Override
    protected void onDraw(Canvas canvas){
        canvas.drawColor(Color.WHITE);
        // The committed bitmap is drawn first, then the stroke in progress on top.
        canvas.drawBitmap( mBitmap, 0, 0, mPaint);
        canvas.drawPath( mPath, mPaint);
    }

    /**
     * Handle touch events for drawing on Canvas
     *
     * @param event Motion event of touch
     * @return Event handled
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                touchDown(x, y);
                break;

            case MotionEvent.ACTION_MOVE:
                touchMove(x, y);
                break;

            case MotionEvent.ACTION_UP:
                touchUp();
                break;
        }
        // Redraws on every event so the live path follows the finger. Returning true consumes
        // ACTION_DOWN, which is required to receive the MOVE and UP events after it.
        invalidate();
        return true;
    }

    /**
     * Handle touch down event
     *
     * @param x X cordinate of touch
     * @param y Y cordinate of touch
     */
    private void touchDown(float x, float y){
        // Each stroke starts a new path, since earlier strokes are already in the bitmap.
        mPath.reset();
        mPath.moveTo(x, y);
        curX = x;
        curY = y;
    }

    /**
     * Handle drag event
     *
     * @param x X cordinate of touch
     * @param y Y cordinate of touch
     */
    private void touchMove(float x, float y){
        float dx = Math.abs(x-curX);
        float dy = Math.abs(y-curY);

        if(dx>=TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE){
            // Curves to the midpoint using the previous point as the control point, which smooths
            // the line. Example: from (0,0) to a touch at (10,0), the curve ends at (5,0).
            mPath.quadTo(curX, curY, (x+curX)/2,(y+curY)/2);
            curX = x;
            curY = y;
        }

        // Set even when the move fell under the tolerance.
        mSignatureThere = true;

    }

    /**
     * Handle up event
     */
    private void touchUp(){
        // Closes the gap between the last midpoint and the last accepted point.
        mPath.lineTo(curX, curY);

        // Creates the canvas if a stroke ends before onSizeChanged has made one.
        if(mCanvas == null){
            mCanvas = new Canvas();
            mCanvas.setBitmap(mBitmap);
        }
        mCanvas.drawPath(mPath, mPaint);
        // Reset after committing to the bitmap, so onDraw doesn't draw the stroke twice.
        mPath.reset();
    }

}
