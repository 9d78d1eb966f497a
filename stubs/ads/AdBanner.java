/*
 * Draws a solid box with "Ad" centred in it, half its height tall.
 */
package ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Stand-in for an ad service's banner, which is not rebuilt here: a solid box with the word "Ad",
 * of the standard banner size, so the app's layout around a banner can run.
 */
public class AdBanner extends View {
    public static final int WIDTH_DP = 320;
    public static final int HEIGHT_DP = 50;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AdBanner(Context context) {
        super(context);
        setBackgroundColor(0xFF5D4037);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setTextSize(getHeight() / 2f);
        canvas.drawText("Ad", getWidth() / 2f, getHeight() * 0.7f, paint);
    }
}
