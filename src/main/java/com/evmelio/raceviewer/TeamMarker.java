package com.evmelio.raceviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled dot in the team's colour, shown at the start of team rows.
 */
public class TeamMarker extends View {

    public int MyColour;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TeamMarker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MyColour);
        // The radius is a third of the shorter side, so the dot leaves a margin, e.g. a 30 by 24
        // view gets radius 8.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 3f, paint);
    }
}
