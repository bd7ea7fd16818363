/*
 * Draws each team's recent track as a polyline in the team's colour onto map tiles, in the
 * longitude and projected-latitude units that TileDrawer sets up. Only the positions up to the
 * team's index at atPointInTime are drawn, capped by a budget shared across all teams. Segments
 * across the antimeridian are split so no line spans the whole map.
 */
package com.evmelio.raceviewer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.evmelio.model.Position;
import com.evmelio.model.Team;
import com.evmelio.model.ybRaceSession;


public class TrackDrawer extends TileDrawer {
	private final float LABEL_OFFSET_X = 16.0f;
	private final int MAX_TEAM_TRACKS = 160;
	private final int MIN_ZOOM_FOR_LABELS = 10;

	public TrackDrawer(float density) {
		super(density);
	}

	@Override
	public boolean shouldDraw(int x, int y, float zoom) {
        // With 160 or more teams only zoom 10 and above pass here, yet draw still returns early
        // for that team count.
        return ybRaceSession.getSession().teams.size() < MAX_TEAM_TRACKS || zoom >= MIN_ZOOM_FOR_LABELS;
	}

	@Override
	public void draw(TileDrawerScope dest, float zoomedStrokeWidth, Canvas canvas) {

		ybRaceSession session = ybRaceSession.getSession();

		if (session.teams.size() >= MAX_TEAM_TRACKS) {
			return;
		}

		// Shares 10000 positions across teams, e.g. 50 teams give 200 each; float division means
		// zero teams cannot throw here.
		int trackLength = (int)(10000.0f / session.teams.size());

		Paint paint = new Paint();

		// session.trackWidth scaled by 1/2^zoom keeps the on-screen width the same at every zoom.
		paint.setStrokeWidth((float)(session.trackWidth * zoomedStrokeWidth));
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);

		for(Team team : session.teams)	{

            // A line needs at least two positions.
            if (team.Positions.size() < 2) {
                continue;
            }

            String colour = "#" + team.colour;

            paint.setColor(Color.parseColor(colour));

            int teamCursor = team.getIndexForTime(atPointInTime);

            Path path = null;
            Position last = null;

            // Window is trackLength + 1 positions ending at the cursor, clamped to the first
            // position.
            int start = teamCursor - trackLength;

            if (start < 0) {
                start = 0;
            }

            for(int i = start; i <= teamCursor; i++) {
                Position position = team.Positions.get(i);

                if (last == null) {
                    path = new Path();
                    path.isEmpty();
                    path.moveTo((float)position.position.longitude, position.projLatitude);
                } else {
                    boolean won = false;

                    // Only segments whose ends differ in sign can cross the antimeridian; a gap
                    // over 180° means the shorter way crosses it. E.g. 179 to -179: the offset is
                    // +360, the line runs to 181, then a new path runs from -181 to -179.
                    if (Math.signum(last.position.longitude) != Math.signum(position.position.longitude)) {
                        double direct = Math.abs(last.position.longitude - position.position.longitude);
                        if (direct > 180) {
                            // Segment crosses the antimeridian: draw it on both sides of the wrap
                            float offsetHorizontal = (last.position.longitude > position.position.longitude ? 360.0f : -360.0f);

                            path.lineTo(
                                    (float)(position.position.longitude + offsetHorizontal),
                                    position.projLatitude
                            );

                            // Drawn and reset so the two halves are not joined by a line across
                            // the map.
                            canvas.drawPath(path, paint);
                            path.reset();

                            path.moveTo(
                                    (float) (last.position.longitude + (offsetHorizontal * -1)),
                                    last.projLatitude
                            );
                            path.lineTo(
                                    (float) position.position.longitude,
                                    position.projLatitude
                            );
                            won = true;
                        }
                    }

                    if (!won) {
                        path.lineTo(
                            (float)position.position.longitude,
                            position.projLatitude
                        );
                    }
                }

                last = position;
            }

            if (path != null && !path.isEmpty()) {
                canvas.drawPath(path, paint);
            }
        }
	}
}
