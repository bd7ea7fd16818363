/*
 * Lists the race session's teams, filtered by a search box and sorted by name, in a fragment
 * hosted by an AtlasContainer2 activity. Each keystroke and each resume calls filterSearch, which
 * rebuilds mTeams from the session and tells the adapter to redraw. The adapter reads mTeams by
 * position to fill each row. Tapping a row hides the keyboard and opens TeamDetails for a result.
 * If that result asks for the map, the team kept in selectedTeam is passed to the host activity's
 * showTeamOnMap.
 */
package com.evmelio.raceviewer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.common.base.Strings;
import com.evmelio.model.LapRecord;
import com.evmelio.model.Team;
import com.evmelio.model.ybRaceSession;
import com.evmelio.model.ybRaceStatus;
import com.evmelio.model.ybRaceViewerMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class Teams extends Fragment
{
	/**
	 * Orders teams by String.compareTo on their names, which is case-sensitive, so "Zeta" sorts
	 * before "alpha".
	 */
	public class TeamComparator implements Comparator<Team> {
		public int compare(Team o1, Team o2) {
			return o1.name.compareTo(o2.name);
	}};

	private ListView mTeamList;
	private EditText mQuery;
	/**
	 * Current filtered list; adapter positions and row taps both index into it. When no filter
	 * applies it is the session's own teams list, not a copy.
	 */
	public ArrayList mTeams;
	private TeamListAdapter mTeamListAdapter;

	/**
	 * Kept because the result intent from TeamDetails carries only the showOnMap flag, not which
	 * team was shown.
	 */
	private Team selectedTeam;


	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        View v = inflater.inflate(R.layout.teams, container, false);

         mQuery = (EditText)v.findViewById(R.id.Query);
        mTeamList = (ListView)v.findViewById(R.id.TeamList);


		// Starts empty so getCount works before the first filterSearch, which onResume runs.
		mTeams = new ArrayList();

		mQuery.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Reads the field rather than s and refilters the whole session on every change.
				filterSearch(mQuery.getText().toString());
			}
		});

		mTeamList.setHorizontalScrollBarEnabled(false);
		mTeamList.setVerticalScrollBarEnabled(false);

        mTeamList.setAdapter(mTeamListAdapter = new TeamListAdapter());
        mTeamList.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		mTeamList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				hideKeyboard();
				// Indexes mTeams, the list the adapter drew, so the tapped row and the opened team
				// match.
				showTeam((Team) mTeams.get(position));
			}
		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		((AtlasContainer2) getActivity()).setupButtonsForTab("TEAMS");
		// Refilters so teams or laps changed while away appear; this is also the list's first
		// fill.
		filterSearch(mQuery.getText().toString());
	}

	public void showTeam(Team team)
	{
		selectedTeam = team;
		Intent intent = new Intent(getActivity(), TeamDetails.class);
        // Only the team id travels; request code 1 is not checked in onActivityResult.
        intent.putExtra("TEAM_OBJECT_EXTRA",team.teamId);
		startActivityForResult(intent, 1);
	}

    public void onActivityResult(int requestCode,int resultCode,Intent data) {
        // Data is null when the details screen closes without setting a result.
        if (data==null) {
            return;
        }

        if (data.hasExtra("showOnMap")) {
            Bundle extras = data.getExtras();
            if (extras.getBoolean("showOnMap") && selectedTeam!=null) {
                AtlasContainer2 activity = (AtlasContainer2) getActivity();
                activity.showTeamOnMap(selectedTeam);
            }
        }
    }

    public void filterSearch(String _query) {
        ybRaceSession session = ybRaceSession.getSession();

        // Uppercasing both sides makes the match case-insensitive, e.g. "blue" becomes "BLUE" and
        // matches "Big Blue"; a null query becomes empty and turns the text filter off.
        String query = Strings.nullToEmpty(_query).toUpperCase();
        // The session's shouldShowTeam filter runs only when there is more than one lap.
        boolean doLapFilter = (session.laps.size() > 1);
        boolean doQueryFilter = !Strings.isNullOrEmpty(query);
        ArrayList newlist = new ArrayList();

        if (doLapFilter || doQueryFilter) {
            for (Team team : session.teams) {
                // A team is kept only if it passes every enabled filter.
                if ((!doLapFilter || (doLapFilter && session.shouldShowTeam(team))) && (!doQueryFilter || (doQueryFilter && team.name.toUpperCase().contains(query)))) {
                    newlist.add(team);
                }
            }
        } else {
            // With no filters the session's list itself is used, so the sort below reorders
            // session.teams in place.
            newlist = session.teams;
        }

        Collections.sort(newlist,new TeamComparator());

        mTeams = newlist;

        // Called after mTeams is swapped so getCount and getView read the new list.
        mTeamListAdapter.notifyDataSetChanged();
    }

	public class TeamListAdapter extends BaseAdapter {
		private class ViewHolder {
			TextView Name;
			ImageView Flag;
			TeamMarker Colour;
			TeamTargetMarker Target;
			TextView Status;
		}

        /**
         * One holder field reused by all rows; getView reassigns it on each call.
         */
        private ViewHolder holder;
        private final LayoutInflater mInflator;

		public TeamListAdapter() {
			super();
			mInflator = LayoutInflater.from(Teams.this.getActivity());
		}

		@Override
		public int getCount() {
			return mTeams.size();
		}

		@Override
		public Object getItem(int i) {
			// Returns the position, not the Team; callers use mTeams to get the team.
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}
		
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = mInflator.inflate(R.layout.row_team, viewGroup, false);
				holder = new ViewHolder();
				holder.Flag = (ImageView)view.findViewById(R.id.Flag);
				holder.Name = (TextView)view.findViewById(R.id.Name);
				holder.Colour = (TeamMarker)view.findViewById(R.id.Marker);
				holder.Target = (TeamTargetMarker)view.findViewById(R.id.Target);
                holder.Status = (TextView)view.findViewById(R.id.Status);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			final Team team = (Team)mTeams.get(i);
			holder.Name.setText(team.name);
			// team.colour is hex without the '#'; Color.parseColor throws on a malformed value.
			holder.Colour.MyColour = Color.parseColor("#" + team.colour);
			holder.Target.MyColour = Color.parseColor("#" + team.colour);

            if (team.status==ybRaceStatus.RS_RACING) {
                holder.Name.setTextColor(Color.BLACK);
            } else {
                holder.Name.setTextColor(Color.GRAY);
            }

            // Flag drawables are named "f_" plus the lowercase flag code; getIdentifier returns 0
            // when no such drawable exists.
            int id = getResources().getIdentifier("f_" + team.flag.toLowerCase(Locale.UK), "drawable", getActivity().getPackageName());
            holder.Flag.setImageResource(id);
            // Lappable teams with a position show lap or retirement text and a lap-based colour
            // instead of the map-target button.
            if (team.isLappable() && team.currentPosition != null) {
                holder.Colour.MyColour = ybRaceSession.getSession().colourForLap(team.currentPosition.lap,team.status);
                holder.Target.setVisibility(View.GONE);
                holder.Status.setVisibility(View.VISIBLE);
                // A recycled row may still carry a listener for the team it showed before; without
                // one a tap goes to the row, which opens this team.
                holder.Colour.setOnClickListener(null);
                holder.Colour.setClickable(false);
                if (team.status==ybRaceStatus.RS_RACING) {
                    // A lap missing from lapsMap shows "-".
                    LapRecord lap = (LapRecord) ybRaceSession.getSession().lapsMap.get(team.currentPosition.lap);
                    if (lap != null) {
                        holder.Status.setText(lap.name);
                    } else {
                        holder.Status.setText("-");
                    }
                } else {
                    holder.Status.setText("Retired");
                }
            } else {
                // Visibility and listeners are set in both branches because a recycled row may
                // still carry the other branch's state.
                holder.Colour.setVisibility(View.VISIBLE);
                holder.Target.setVisibility(View.VISIBLE);
                holder.Status.setVisibility(View.INVISIBLE);

                // Each listener captures this row's final team, so a tap opens the team now shown
                // rather than one the row showed earlier.
                holder.Colour.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showTeam(team);
                    }
                });

                holder.Target.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AtlasContainer2 activity = (AtlasContainer2) getActivity();
                        activity.showTeamOnMap(team);
                    }
                });
            }

            // Runs after both branches, so in air-balloon mode a finished team shows "(Landed)"
            // even over a lap name or "Retired".
            if (ybRaceSession.getSession().viewerMode==ybRaceViewerMode.VM_AIR_BALLOON &&
                    team.finishedAt>0) {
                holder.Status.setText("(Landed)");
                holder.Status.setVisibility(View.VISIBLE);
            }

            view.setBackgroundColor(team.status==ybRaceStatus.RS_RACING ? Color.WHITE : Color.parseColor("#EEEEEE"));

			// MyColour is a plain field write, so the markers are invalidated to redraw with the
			// new colour.
			holder.Colour.invalidate();
			holder.Target.invalidate();
			
			return view;
		}
	}

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the search field's window token, the view that holds the keyboard.
        imm.hideSoftInputFromWindow(mQuery.getWindowToken(), 0);
    }
}
