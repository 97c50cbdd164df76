/*
 * ImageView that swaps its bitmap drawable for a copy clipped to a circle the size of the view's
 * shorter side. When a draw finds the drawable's width differs from that size, onDraw has
 * createCircleBitmap build the copy, installs it, and skips drawing on that pass.
 */
package com.welretec.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class KSCircleImageView extends ImageView {

    private float	radius;
 
    public KSCircleImageView(Context context) {
        super(context);
    }
 
    public KSCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
 
    public KSCircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
 
    /**
     * Draws the image clipped to a circle of diameter min(width, height). The drawable must be a
     * BitmapDrawable. bit_r = radius * intrinsicWidth / dim; for a 200x200 view with a 400-wide
     * image it is 200, not 100, so a clipped copy replaces the image.
     */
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
 
                // The two are equal only when the drawable's width equals dim, so an image already
                // clipped to this view's size is drawn without being rebuilt.
                if (radius != bit_r)
                {
                    wait = true;
                    radius = bit_r;
                    BitmapDrawable bd = new BitmapDrawable(getContext().getResources(), bitmap);
                    bitmap = createCircleBitmap(bd, dim);
                    setImageBitmap(bitmap);
                }
            }
        }
 		// A rebuild pass draws nothing; setImageBitmap requests another draw, and that draw shows
 		// the new bitmap.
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
 
        // The opaque circle is the mask: only its alpha matters, because SRC_IN keeps the layer's
        // pixels and drops the circle's colour.
        canvas1.drawCircle(wh,wh, wh, localPaint1);
        localPaint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        drawable.setBounds(0, 0, dim, dim);
        // At restore the layer is composited onto the circle with SRC_IN, keeping image pixels
        // inside the circle and leaving the corners transparent.
        canvas1.saveLayer(rectF, localPaint1, Canvas.ALL_SAVE_FLAG);
        drawable.draw(canvas1);
        canvas1.restore();
 
        return bmap1;
    }
}
