package com.pelvinor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round avatar: draws its image center-cropped into the largest circle that fits inside the
 * padding, with an optional white ring around it (setBorderWidth, in dp, default 0).
 */
public class RoundedAvatar extends ImageView {

    private int borderWidth = 0;
    private final Paint bitmapPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final Matrix shaderMatrix = new Matrix();

    public RoundedAvatar(final Context context) {
        super(context);
        init();
    }

    public RoundedAvatar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedAvatar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        bitmapPaint.setAntiAlias(true);
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
    }

    /**
     * Width of the ring in dp; 0 draws no ring.
     */
    public void setBorderWidth(final int borderWidth) {
        this.borderWidth = borderWidth;
        invalidate();
    }

    /**
     * Nothing is drawn without a drawable or while the view has no size.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) {
            return;
        }
        Bitmap bitmap = toBitmap(drawable, w, h);
        if (bitmap == null) {
            return;
        }

        float ring = borderWidth * getResources().getDisplayMetrics().density;
        float diameter = Math.min(w, h);
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        float radius = diameter / 2f;

        // Scale by the larger factor so the circle is fully covered, then center the bitmap on it.
        float scale = Math.max(diameter / bitmap.getWidth(), diameter / bitmap.getHeight());
        shaderMatrix.reset();
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(shaderMatrix);
        bitmapPaint.setShader(shader);
        canvas.drawCircle(cx, cy, radius - ring, bitmapPaint);

        if (ring > 0) {
            borderPaint.setStrokeWidth(ring);
            canvas.drawCircle(cx, cy, radius - ring / 2f, borderPaint);
        }
    }

    /**
     * A BitmapDrawable gives its own bitmap; any other drawable (a shape or vector placeholder)
     * is drawn into a bitmap of the view's size.
     */
    private Bitmap toBitmap(final Drawable drawable, final int w, final int h) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int bw = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : w;
        int bh = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : h;
        Bitmap bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, bw, bh);
        drawable.draw(canvas);
        return bitmap;
    }
}
