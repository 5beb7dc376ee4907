/*
 * Draws the view in two passes on every frame: the normal ImageView drawing goes into a private
 * bitmap, and the visible canvas then gets a single filled circle whose paint samples that bitmap.
 * The bitmap, its canvas and the shader are built together and kept until the view size changes.
 */
package com.landatro.doctormrb.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its drawable clipped to the largest circle centred in the view.
 * The drawable is first drawn as a normal ImageView would (scale type and padding apply) into an
 * offscreen bitmap, which is then painted through a circular shader.
 */
public class CircleImageView extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap buffer;
    private Canvas bufferCanvas;

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Returns before anything is drawn, so with no drawable or a zero-sized view the circle
        // area stays empty.
        if (getDrawable() == null || width <= 0 || height <= 0) {
            return;
        }
        // The shader is tied to this exact bitmap, so a new bitmap also needs a new shader;
        // otherwise the old pixels would keep being sampled.
        if (buffer == null || buffer.getWidth() != width || buffer.getHeight() != height) {
            buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bufferCanvas = new Canvas(buffer);
            paint.setShader(new BitmapShader(buffer, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
        // The buffer is reused between frames, so without clearing it the transparent parts of the
        // drawable would still show the previous frame.
        buffer.eraseColor(Color.TRANSPARENT);
        super.onDraw(bufferCanvas);
        // The shorter side sets the size: a 200 by 100 view gives radius 50, centred at (100, 50),
        // so the circle touches the top and bottom edges.
        float radius = Math.min(width, height) / 2f;
        canvas.drawCircle(width / 2f, height / 2f, radius, paint);
    }
}
