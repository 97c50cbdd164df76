/*
 * ImageView that replaces its bitmap drawable with a centre-cropped copy clipped to a circle the
 * size of the view's shorter side. When the bitmap's width differs from that size, onDraw crops it
 * square, has createCircleBitmap clip it, and installs the result.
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
import android.media.ThumbnailUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

public class KSThumbnailCircleImageView extends ImageView {

    private float	radius;
 
    public KSThumbnailCircleImageView(Context context) {
        super(context);
    }
 
    public KSThumbnailCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
 
    public KSThumbnailCircleImageView(Context context, AttributeSet attrs, int defStyle) {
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
            radius = dim / 2.0F;
 
            if (radius != 0)
            {
                // This compares against the bitmap's pixel width rather than the drawable's
                // intrinsic width.
                int bit_w = bitmap.getWidth();
                float bit_r = (radius * bit_w) / dim;
 
                if (radius != bit_r)
                {
                    wait = true;
                    radius = bit_r;
                    // extractThumbnail first scales and centre-crops to dim by dim, so a
                    // non-square image is cropped rather than squeezed into the circle.
                    BitmapDrawable bd = new BitmapDrawable(getContext().getResources(), ThumbnailUtils.extractThumbnail(bitmap, dim, dim));
                    bitmap = createCircleBitmap(bd, dim);
                    setImageBitmap(bitmap);
                }
            }
        }
 		// A rebuild pass draws nothing; setImageBitmap requests another draw, and that draw shows
 		// the circle.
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
 
        // The opaque circle acts only as an alpha mask, which SRC_IN applies when the layer is
        // restored.
        canvas1.drawCircle(wh,wh, wh, localPaint1);
        localPaint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        drawable.setBounds(0, 0, dim, dim);
        canvas1.saveLayer(rectF, localPaint1, Canvas.ALL_SAVE_FLAG);
        drawable.draw(canvas1);
        canvas1.restore();
 
        return bmap1;
    }
}
