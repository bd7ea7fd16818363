package com.evmelio.raceviewer;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTabHost;

import com.evmelio.model.Team;
import com.evmelio.model.ybRaceSession;

/**
 * Hosts one race's tabs: Map (Atlas2), Leaderboard, Teams, Social and Segments. Tabs switch by
 * detaching and attaching their fragments, so each fragment's onResume sets up the header buttons.
 * Only the Map tab shows until the race has loaded and init() shows what the session allows.
 */
public class AtlasContainer2 extends FragmentActivity {

    private FragmentTabHost tabHost;
    private Button mLeftButton;
    private Button mRightButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.atlas_container);

        mLeftButton = findViewById(R.id.LeftButton);
        mRightButton = findViewById(R.id.RightButton);

        tabHost = findViewById(android.R.id.tabhost);
        // Fragments go into realtabcontent, and each tab's tag is also its fragment's tag, which
        // getMap() looks up.
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        tabHost.addTab(tabHost.newTabSpec("MAP").setIndicator("Map"), Atlas2.class, null);
        tabHost.addTab(tabHost.newTabSpec("LEADERBOARD").setIndicator("Leaderboard"), Leaderboard.class, null);
        tabHost.addTab(tabHost.newTabSpec("TEAMS").setIndicator("Teams"), Teams.class, null);
        tabHost.addTab(tabHost.newTabSpec("SOCIAL").setIndicator("Social"), Social.class, null);
        tabHost.addTab(tabHost.newTabSpec("SEGMENTS").setIndicator("Segments"), Segments.class, null);

        // Hides every tab but Map (index 0) until init() decides. showTab's indexes follow the
        // addTab order above.
        for (int i = 1; i < tabHost.getTabWidget().getChildCount(); i++) {
            tabHost.getTabWidget().getChildAt(i).setVisibility(View.GONE);
        }

        mLeftButton.setText("Back");
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        mLeftButton.setVisibility(View.VISIBLE);
    }

    /** Shows the tabs that the loaded session allows, and the current tab's header button. */
    public void init() {
        ybRaceSession session = ybRaceSession.getSession();
        // Leaderboard needs both the flag and at least one leaderboard tag; an empty tag list
        // keeps it hidden.
        showTab(1, session.showLeaderboard && session.tagsWithLeaderboard.size() > 0);
        showTab(2, session.showTeams);
        showTab(3, session.showSocial);
        showTab(4, session.showSegments);
        // Sets the right button for whichever tab is current now that the race has loaded.
        setupButtonsForTab(tabHost.getCurrentTabTag());
    }

    private void showTab(int index, boolean visible) {
        tabHost.getTabWidget().getChildAt(index).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The right header button belongs to the tab: the Map tab's is Refresh, the others have none. */
    public void setupButtonsForTab(String tab) {
        // tab must not be null. Any tag other than MAP hides the button but keeps its space.
        if (tab.equals("MAP")) {
            mRightButton.setText("Refresh");
            mRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The fragment is looked up on each click, so the listener holds no reference
                    // to it.
                    getMap().manualRefresh();
                }
            });
            mRightButton.setVisibility(View.VISIBLE);
        } else {
            mRightButton.setVisibility(View.INVISIBLE);
        }
    }

    /** Scrubbing hides the tab bar to give the map the room. */
    public void collapse() {
        tabHost.getTabWidget().setVisibility(View.GONE);
    }

    public void expand() {
        tabHost.getTabWidget().setVisibility(View.VISIBLE);
    }

    public void showTeamOnMap(Team team) {
        tabHost.setCurrentTabByTag("MAP");
        // Runs the tab switch now, so the MAP fragment is attached before it is asked to select
        // the team.
        getSupportFragmentManager().executePendingTransactions();
        getMap().selectOrUpdateTeam(team, true);
    }

    private Atlas2 getMap() {
        return (Atlas2) getSupportFragmentManager().findFragmentByTag("MAP");
    }

    /** The map asks for the location permission through this activity; its answer goes back to the map. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request went through this activity, so the map hears the answer only through this
        // call.
        getMap().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        ybRaceSession session = ybRaceSession.getSession();
        // Pending loads are cancelled before the session closes. finish() then takes the place of
        // the default back handling.
        session.cancel();
        session.close();
        finish();
    }
}
