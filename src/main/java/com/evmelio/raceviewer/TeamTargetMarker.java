package com.evmelio.raceviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A target mark (ring and cross hairs) in the team's colour; tapping it shows the team on the map.
 */
public class TeamTargetMarker extends View {

    public int MyColour;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TeamTargetMarker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(getWidth(), getHeight()) / 3f;

        paint.setColor(MyColour);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is a quarter of the radius, e.g. r = 8 gives a 2 px line.
        paint.setStrokeWidth(r / 4f);
        canvas.drawCircle(cx, cy, r, paint);
        // Cross hairs reach 1.4 radii out, past the ring, yet stay in bounds: with r = 8 they end
        // 11.2 px from the centre, inside half of a 24 px side.
        canvas.drawLine(cx - r * 1.4f, cy, cx + r * 1.4f, cy, paint);
        canvas.drawLine(cx, cy - r * 1.4f, cx, cy + r * 1.4f, paint);
    }
}
