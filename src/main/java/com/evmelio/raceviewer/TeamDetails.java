/*
 * Shows one team from the current race session, found by the integer id passed in the
 * "TEAM_OBJECT_EXTRA" extra. Name and flag are always filled; position, distance and fix time only
 * when the team has them. The Back button goes through onBackPressed, while Show on map sets
 * RESULT_OK with a showOnMap extra before closing.
 */
package com.evmelio.raceviewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmelio.model.Team;
import com.evmelio.model.ybRaceSession;

import java.util.Locale;

/**
 * One team's details: name, flag, latest position, distance to finish and time of that fix.
 * "Show on map" hands back showOnMap=true so the caller can select the team on the map.
 */
public class TeamDetails extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.team_details);

        Button leftButton = findViewById(R.id.LeftButton);
        leftButton.setText("Back");
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        leftButton.setVisibility(View.VISIBLE);

        ybRaceSession session = ybRaceSession.getSession();
        // A missing extra becomes -1; when the session returns no team, the screen closes at once
        // and nothing below runs.
        Team team = session.getTeamWithId(getIntent().getIntExtra("TEAM_OBJECT_EXTRA", -1));
        if (team == null) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.Name)).setText(team.name);
        ((ImageView) findViewById(R.id.Flag)).setImageResource(getResources().getIdentifier("f_" + team.flag.toLowerCase(Locale.UK), "drawable", getPackageName()));

        // Without a current fix the latitude, longitude and distance fields keep the layout's own
        // text.
        if (team.currentPosition != null) {
            ((TextView) findViewById(R.id.Latitude)).setText(team.currentPosition.getFormattedLatitude());
            ((TextView) findViewById(R.id.Longitude)).setText(team.currentPosition.getFormattedLongitude());
            ((TextView) findViewById(R.id.Distance)).setText(team.currentPosition.getFormattedDistance());
        }
        // The fix time is formatted by the session, with the same epoch value the team holds.
        if (team.currentTime != null) {
            ((TextView) findViewById(R.id.DateTime)).setText(session.getDateFromEpoch(team.currentTime, true));
        }

        findViewById(R.id.ShowOnMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent result = new Intent();
                result.putExtra("showOnMap", true);
                // Leaving by Back sets no result, so a caller that started this screen for a
                // result gets RESULT_CANCELED and no showOnMap extra.
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
