/*
 * Collects finger strokes into one Path. A touch down starts a new stroke at the finger, each move
 * draws a line to it, and every event triggers a redraw. getSignatureData renders the path onto
 * white at the view's size and returns it as a PNG encoded in Base64. clearSignature resets the
 * path and the signed flag together.
 */
package com.elterio.me.hottel.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

/** A pad the payer signs on with a finger; the signature comes back as a Base64 PNG. */
public class SignatureView extends View {
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set only by a move. A tap that never moves leaves it false, so getSignatureData returns null
     * even though the path holds a point.
     */
    private boolean signed;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        // 4 dp converted to pixels, for example 12 px on a density-3 screen. The same paint draws
        // on screen and into the exported bitmap.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            path.moveTo(event.getX(), event.getY());
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            path.lineTo(event.getX(), event.getY());
            signed = true;
        }
        invalidate();
        // Returning true for every action, including up, keeps this view receiving the rest of the
        // gesture.
        return true;
    }

    /** The drawn signature as a Base64 PNG, or null when nothing is drawn. */
    public String getSignatureData() {
        // Before layout the size is 0, and createBitmap refuses a zero width or height, so this
        // returns null instead.
        if (!signed || getWidth() == 0 || getHeight() == 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Filling with white first gives the PNG an opaque background. The ARGB bitmap would
        // otherwise stay transparent behind the strokes.
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the whole Base64 string on one line with no line breaks.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public void clearSignature() {
        // Resets the path together with the flag, so getSignatureData returns null until a new
        // stroke is drawn.
        path.reset();
        signed = false;
        invalidate();
    }
}
