package com.pelvinor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedImage extends ImageView {

    private int radius = 2;

    public RoundedImage(final Context context) {
        super(context);
    }

    public RoundedImage(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImage(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Draws the drawable center-cropped to the view and clipped to rounded corners. Only a
     * BitmapDrawable works, since any other type throws ClassCastException at the cast. Drawing is
     * skipped when the drawable is missing, the view has zero size, or the bitmap or its config is
     * null.
     */
    @Override
    protected void onDraw(final Canvas canvas) {

        BitmapDrawable drawable = (BitmapDrawable) getDrawable();

        if (drawable == null) {
            return;
        }

        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Bitmap b =  drawable.getBitmap();
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        // scaleToCenterCrop creates its bitmap with source.getConfig(), so a null config has to
        // stop here.
        if(null == b || null == b.getConfig()){
            return;
        }
        // Height comes before width here, matching scaleToCenterCrop's parameter order.
        Bitmap bitmap = scaleToCenterCrop(b, h, w);
        Bitmap roundBitmap =  createRoundedBitmap(getContext(), bitmap, radius, w, h, false, false, false, false);
        canvas.drawBitmap(roundBitmap, 0, 0, null);

    }

    /**
     * dpi is the corner radius in dp, scaled by display density. For example, radius 2 at density
     * 3.0 gives 6px corners. Each true flag paints over its quadrant so that corner stays square.
     */
    private Bitmap createRoundedBitmap(final Context context, final Bitmap bitmap, final int dpi, final int w, final int h,
                                       final boolean tl, final boolean tr, final boolean bl, final boolean br) {

        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        float densityMultiplier = context.getResources().getDisplayMetrics().density;

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, w, h);
        final RectF rectF = new RectF(rect);
        final float roundPx = dpi * densityMultiplier;
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        //Draw 4 rectangles over the corners we want to be square

        if (tl){
            canvas.drawRect(0, 0, w / 2, h / 2, paint);
        }
        if (tr){
            canvas.drawRect(w / 2, 0, w, h / 2, paint);
        }
        if (bl){
            canvas.drawRect(0, h / 2, w / 2, h, paint);
        }
        if (br){
            canvas.drawRect(w / 2, h / 2, w, h, paint);
        }
        // The rounded rectangle acts as a mask. SRC_IN keeps bitmap pixels only where the mask is
        // opaque, so the mask color never shows.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, 0,0, paint);

        return output;

    }

    public void setRadius(final int radius){
        this.radius = radius;
    }

    /**
     * Scales by the larger factor so the target is fully covered, then centers the result and
     * crops the overflow. Example: a 100x50 source into 80x80 gives xScale 0.8 and yScale 1.6, so
     * the scale is 1.6. The scaled size is 160x80 with left -40 and top 0, so 40px are trimmed
     * from each side.
     */
    public Bitmap scaleToCenterCrop(final Bitmap source, final int newHeight, final int newWidth) {

        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

    // Compute the scaling factors to fit the new height and width, respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.
        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;
        float sourceScale;

        if(xScale > yScale) {
            sourceScale = xScale;
        } else {
            sourceScale = yScale;
        }
      // Now get the size of the source bitmap when scaled
        float scaledWidth = sourceScale * sourceWidth;
        float scaledHeight = sourceScale * sourceHeight;

    // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;

    // The target rectangle for the new, scaled version of the source bitmap will now
        // be
        RectF targetRect = new RectF(left, top, scaledWidth + left, scaledHeight + top);
        // Finally, we create a new bitmap of the specified size and draw our new,
        // scaled bitmap onto it.
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(source, null, targetRect, null);

        return dest;

    }

}
