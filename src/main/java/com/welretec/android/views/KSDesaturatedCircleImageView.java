/*
 * ImageView that replaces its bitmap drawable with a grey copy clipped to a circle the size of the
 * view's shorter side. When the drawable's width differs from that size, onDraw clips the bitmap
 * in createCircleBitmap and greys it in desaturateBitmap. It installs the result and skips drawing
 * on that pass. Once the widths match, the view draws normally.
 */
package com.welretec.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class KSDesaturatedCircleImageView extends ImageView {

    private float	radius;
 
    public KSDesaturatedCircleImageView(Context context) {
        super(context);
    }
 
    public KSDesaturatedCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
 
    public KSDesaturatedCircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
 
    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        boolean wait = false;
 
        if (drawable != null)
        {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            int dim = Math.min(getWidth(), getHeight());
            // This is zero until layout gives the view a size, which skips all of the work below.
            radius = dim / 2.0F;
 
            if (radius != 0)
            {
                int bit_w = drawable.getIntrinsicWidth();
                float bit_r = (radius * bit_w) / dim;
 
                // The two are equal only when the drawable's width equals dim, so a bitmap this
                // view has already built is not processed again.
                if (radius != bit_r)
                {
                    wait = true;
                    radius = bit_r;
                    BitmapDrawable bd = new BitmapDrawable(getContext().getResources(), bitmap);
                    bitmap = createCircleBitmap(bd, dim);
                    // Greying runs after clipping, so the transparent corners stay transparent.
                    bitmap = desaturateBitmap(bitmap);
                    setImageBitmap(bitmap);
                }
            }
        }
 		// A rebuild pass draws nothing; setImageBitmap requests another draw, and that draw shows
 		// the grey circle.
 		if (wait == false) {
        	super.onDraw(canvas);
        }
    }

    private Bitmap createCircleBitmap(Drawable drawable, int dim)
    {
        // render image into a bitmap
        Bitmap bmap1 = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
        Canvas canvas1 = new Canvas(bmap1);
        float wh = dim / 2.0F;
        RectF rectF = new RectF(0,0,dim,dim);
        Paint localPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        localPaint1.setColor(0xffff00ff);
 
        // Only the circle's alpha is kept: SRC_IN at restore masks the drawn image to it.
        canvas1.drawCircle(wh,wh, wh, localPaint1);
        localPaint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        drawable.setBounds(0, 0, dim, dim);
        canvas1.saveLayer(rectF, localPaint1, Canvas.ALL_SAVE_FLAG);
        drawable.draw(canvas1);
        canvas1.restore();
 
        return bmap1;
    }

    private Bitmap desaturateBitmap(Bitmap originalBitmap)
    {
    	ColorMatrix colorMatrix = new ColorMatrix();
        // Saturation 0 makes the matrix map each pixel to a weighted grey of its red, green and
        // blue, with alpha unchanged.
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);
        // A Canvas can draw only into a mutable bitmap, so a mutable ARGB_8888 copy is made and
        // the input is left unchanged.
        Bitmap blackAndWhiteBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setColorFilter(colorMatrixFilter);
        Canvas canvas = new Canvas(blackAndWhiteBitmap);
        canvas.drawBitmap(blackAndWhiteBitmap, 0, 0, paint);
        return blackAndWhiteBitmap;
    }
}
