/*
 * Draws a round progress indicator: a full circle in the tint color as the track, then an accent
 * arc from the top whose sweep follows the progress field on a 0–100 scale. When the view is wide
 * enough, an icon is painted inside first. The icon and its bounds are cached in fields on the
 * first draw.
 */
package com.selnemex.forel.skumbria.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import app.image.cache.BitmapCache;

import com.selnemex.forel.skumbria.CustomApplication;
import com.selnemex.forel.skumbria.R;

public class CircularProgressInteractive extends View {
    public int progress;
    public Paint strokePaint = new Paint();
    public Drawable icon = null;
    public Rect bounds = null;

    public CircularProgressInteractive(Context context) {
        super(context);
    }

    public CircularProgressInteractive(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularProgressInteractive(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public void onDraw(Canvas canvas) {
        float dpi = getContext().getResources().getDisplayMetrics().density;
        int width = canvas.getWidth();
        // Ring thickness is 2.5dp in pixels, truncated, so at density 2 it is 5 px.
        int lineWidth = (int) (dpi * 2.5);

        // Track radius leaves two line widths of margin, so a width of 200 with lineWidth 5 gives
        // 90.
        int x = width / 2 - lineWidth * 2;
        strokePaint.setAntiAlias(true);

        // The icon is only drawn when the view is wider than 49dp
        if (canvas.getWidth() / dpi > 49) {
            if (icon == null) {
                icon = CustomApplication.instance.getResources().getDrawable(R.drawable._kelsoiaccc_lb);
            }
            // The icon is inset by 6dp on each side, and its bounds are built from the first
            // canvas size and reused on later draws.
            int def = (int) (dpi * 6);
            if (bounds == null) {
                bounds = new Rect(def, def, canvas.getWidth() - def, canvas.getHeight() - def);
            }
            // Above API 20 the icon is cast to VectorDrawable; older versions take a bitmap from
            // the shared cache or a BitmapDrawable icon and store it under a fixed key.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                VectorDrawable vectorDrawable = (VectorDrawable) icon;
                vectorDrawable.setBounds(bounds);
                vectorDrawable.draw(canvas);
            } else {
                Bitmap bm = BitmapCache.getInstance().memory.get("z");
                if (bm == null && icon instanceof BitmapDrawable) {
                    bm = ((BitmapDrawable) icon).getBitmap();
                    BitmapCache bitmapCache = BitmapCache.getInstance();
                    if (bitmapCache.memory.get("z") == null) {
                        bitmapCache.memory.put("z", bm);
                    }
                }
                if (bm != null) {
                    canvas.drawBitmap(bm, null, bounds, null);
                }
            }

        }
        strokePaint.setColor(getContext().getResources().getColor(R.color.color_tint));
        strokePaint.setStrokeWidth(lineWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        // Both center coordinates use the width, so the ring is centered only in a square view.
        canvas.drawCircle(width / 2, width / 2, x, strokePaint);

        strokePaint.setColor(getContext().getResources().getColor(R.color.colorAccent));
        strokePaint.setStrokeWidth(lineWidth);
        strokePaint.setStyle(Paint.Style.FILL);
        RectF rectF = new RectF();
        strokePaint.setStyle(Paint.Style.STROKE);
        // An inset of two line widths gives the arc the track's radius: (200 - 20) / 2 = 90.
        rectF.set(lineWidth * 2, lineWidth * 2, width - lineWidth * 2, width - lineWidth * 2);

        // Angle 270 is the top, and integer math truncates the sweep, so progress 33 gives 11880 /
        // 100 = 118 degrees.
        canvas.drawArc(rectF, 270, 360 * progress / 100, false, strokePaint);
    }
}
