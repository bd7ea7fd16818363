/*
 * Shows the current tag's leaderboard as a list in which tapping a row expands its finish and
 * elapsed-time details, and a spinner switches between start-based and recent rankings.
 * onCreateView binds the header views, sizes the columns from the screen width, falls back to the
 * session's first tag with a leaderboard, and starts from LeaderboardStart. The spinner listener
 * and onResume both replace the shared leaderboard list and the showVmgS flag together, then ask
 * the inner adapter to redraw. The adapter reads both fields on every getView call and keeps the
 * expanded row index, which is cleared whenever the list source changes.
 */
package com.evmelio.raceviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evmelio.model.Tag;
import com.evmelio.model.Team;
import com.evmelio.model.ybLeaderboardItem;
import com.evmelio.model.ybRaceSession;
import com.evmelio.model.ybRaceStatus;
import com.evmelio.model.ybRaceViewerMode;

import java.util.ArrayList;

public class Leaderboard extends Fragment {

    /**
     * Raw list of ybLeaderboardItem rows, replaced as a whole rather than edited; getCount and
     * getView read it directly, so a new list only shows after notifyDataSetChanged.
     */
    private ArrayList leaderboard;

    private LeaderboardAdapter mLeaderboardAdapter;

    private ListView mLeaderboardList;
    private TextView mLeaderboardText;
    private Spinner mToggleVmg;

    /**
     * True takes rank, VMG and estimated finish from the start-based fields (rankS, VmgS,
     * eFinishS); false takes the recent ones. It is always set in step with leaderboard.
     */
    private Boolean showVmgS = true;

    /**
     * Dark green applied to the finish, elapsed and corrected-elapsed values of finished teams.
     */
    private static final int COLOUR_FINISHED = Color.rgb(0, 99, 0);
    /**
     * Background for rows whose item is flagged old, paired with grey text from setStatus(false).
     */
    private static final int COLOUR_FADED = Color.parseColor("#EEEEEE");

    /**
     * Header cells sharing the row layout's ids; setupHeaders gives them the same width fractions
     * as getView gives row cells, so headers line up with the columns.
     */
    private TextView Poz, Team, A1, A2, A3, B1, B2, B3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rowView = inflater.inflate(R.layout.leaderboard, container, false);

        mLeaderboardList = (ListView) rowView.findViewById(R.id.TeamList);
        mToggleVmg = (Spinner) rowView.findViewById(R.id.vmgToggle);
        mLeaderboardText = (TextView) rowView.findViewById(R.id.LeaderboardText);

        Poz = (TextView) rowView.findViewById(R.id.Poz);
        Team = (TextView) rowView.findViewById(R.id.Team);
        A1 = (TextView) rowView.findViewById(R.id.A1);
        A2 = (TextView) rowView.findViewById(R.id.A2);
        A3 = (TextView) rowView.findViewById(R.id.A3);
        B1 = (TextView) rowView.findViewById(R.id.B1);
        B2 = (TextView) rowView.findViewById(R.id.B2);
        B3 = (TextView) rowView.findViewById(R.id.B3);

        setupHeaders();

        // With no tag chosen yet, the first tag in tagsWithLeaderboard is used, so that list must
        // hold at least one tag here.
        if (ybRaceSession.getSession().currentTag == null) {
            ybRaceSession.getSession().currentTag = (Tag) ybRaceSession.getSession().tagsWithLeaderboard.get(0);
        }

        // Only filled when empty, so if the view is recreated on the same fragment instance, the
        // list chosen earlier is kept.
        if (leaderboard == null) {
            leaderboard = ybRaceSession.getSession().currentTag.LeaderboardStart;
        }
		
		// Hide scrollbars on this view
		mLeaderboardList.setHorizontalScrollBarEnabled(false);
		mLeaderboardList.setVerticalScrollBarEnabled(false);
		mLeaderboardList.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // The adapter is built only after leaderboard is set, because getCount reads it as soon as
        // the list binds.
        mLeaderboardList.setAdapter(mLeaderboardAdapter = new LeaderboardAdapter());
        mLeaderboardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Tapping the expanded row collapses it; tapping another row moves the expansion
                // there.
                mLeaderboardAdapter.toggleSelectedTeam(position);
                mLeaderboardAdapter.notifyDataSetChanged();
            }

        });

        // Order matters: position 0 maps to the start list and position 1 to the recent list in
        // onItemSelected.
        String[] items = new String[]{"VMG Start", "VMG Recent"};

        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this.getContext(), android.R.layout.simple_spinner_item, items);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mToggleVmg.setAdapter(adapter);

        mToggleVmg.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {

                // The old index would point at a different team in the new list, so the expansion
                // is dropped.
                mLeaderboardAdapter.selection = -1;

                if (position == 0){
                    leaderboard = ybRaceSession.getSession().currentTag.LeaderboardStart;
                    showVmgS = true;
                } else {
                    leaderboard = ybRaceSession.getSession().currentTag.LeaderboardRecent;
                    showVmgS = false;
                }

                mLeaderboardAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });

        // In balloon mode the spinner is gone, so the list stays on whichever source showVmgS last
        // chose.
        if (ybRaceSession.getSession().viewerMode == ybRaceViewerMode.VM_AIR_BALLOON) {
            mToggleVmg.setVisibility(View.GONE);
        }


        return rowView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter exists only once onCreateView has run. The list is re-read from currentTag
        // so a tag or lists replaced while paused show on return, and any expanded row is
        // collapsed.
        if (mLeaderboardAdapter != null) {
            mLeaderboardAdapter.clearSelectedTeam();


            if (showVmgS) {
                leaderboard = ybRaceSession.getSession().currentTag.LeaderboardStart;
            } else {
                leaderboard = ybRaceSession.getSession().currentTag.LeaderboardRecent;
            }
            mLeaderboardAdapter.notifyDataSetChanged();
        }

        ((AtlasContainer2)getActivity()).setupButtonsForTab("LEADERBOARD");
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("LB", "CONFIG");

        initUi();
    }


    /**
     * Team gets a third of the display width and each A and B cell a fifth, e.g. 1080 px gives 360
     * and 216. Labels follow the viewer mode, and DFS handicaps override them.
     */
    private void setupHeaders() {

        int width = this.getActivity().getWindowManager().getDefaultDisplay().getWidth();

        ViewGroup.LayoutParams params;
        params = Team.getLayoutParams();
        params.width = width / 3;
        Team.setLayoutParams(params);
        Team.setText("Name");

        params = A1.getLayoutParams();
        params.width = width / 5;
        A1.setLayoutParams(params);
        A1.setText("Start time");

        params = A2.getLayoutParams();
        params.width = width / 5;
        A2.setLayoutParams(params);
        A2.setText("DTF");

        params = A3.getLayoutParams();
        params.width = width / 5;
        A3.setLayoutParams(params);
        A3.setText("VMG");

        params = B1.getLayoutParams();
        params.width = width / 5;
        B1.setLayoutParams(params);
        B1.setText("Updated");

        params = B2.getLayoutParams();
        params.width = width / 5;
        B2.setLayoutParams(params);

        if (ybRaceSession.getSession().viewerMode == ybRaceViewerMode.VM_YACHT_OFFSHORE) {
            B2.setText("Sailed");
        } else if  (ybRaceSession.getSession().viewerMode == ybRaceViewerMode.VM_ROWING_OCEAN) {
            B2.setText("Rowed");
        } else {
            B2.setText("Travelled");
        }

        params = B3.getLayoutParams();
        params.width = width / 5;
        B3.setLayoutParams(params);
        B3.setText("Last 24hrs");

        // Requires a non-null handicap on the current tag, since equals is called on it.
        if (ybRaceSession.getSession().currentTag.handicap.equals("DFS")) {
            A2.setText("Dist Scored");
            B2.setText("Duration");
            // INVISIBLE keeps the space so later columns stay under their headers.
            A3.setVisibility(View.INVISIBLE);
            B3.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Raised from toggleSelectedTeam when the newly expanded team is old. The OK button has an
     * empty listener and only closes the dialog.
     */
    void showOldWarning() {
        AlertDialog alertDialog = new AlertDialog.Builder(Leaderboard.this.getActivity()).create();
        alertDialog.setTitle("Position Data Delayed");
        alertDialog.setMessage("Ranking may be inaccurate until an update is received");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                });
        alertDialog.show();
    }


    private void initUi() {

    }

    /**
     * Positions are indices into the outer leaderboard list. Row layout depends on selection,
     * showVmgS and the current tag's handicap.
     */
    public class LeaderboardAdapter extends BaseAdapter {

        /**
         * Index of the expanded row, or -1 for none. It is compared with equals in
         * toggleSelectedTeam and unboxed for == in getView.
         */
        private Integer selection = -1;
        /**
         * Holder and currentItem are only valid during a single getView call, because each call
         * overwrites them.
         */
        private ViewHolder holder;
        private ybLeaderboardItem currentItem;

        private class ViewHolder {
            public TextView Poz;
            public TextView Team;
            public TextView A1;
            public TextView A2;
            public TextView A3;
            public TextView B1;
            public TextView B2;
            public TextView B3;
            public TextView C1;
            public TextView C2;
            public TextView D1;
            public TextView D2;
            public TextView E1;
            public TextView E2;
            public TextView Handicap;

            public TeamTargetMarker TeamMarker;

            /**
             * Black for active, grey for inactive across every text cell. getView calls it with
             * true first and with false last, so old rows end fully grey even where finish colours
             * were set in between.
             */
            public void setStatus(Boolean active){
                int colour = Color.BLACK;
                if(!active){
                    colour = Color.GRAY;
                }
                this.Poz.setTextColor(colour);
                this.Team.setTextColor(colour);
                this.A1.setTextColor(colour);
                this.A2.setTextColor(colour);
                this.A3.setTextColor(colour);
                this.B1.setTextColor(colour);
                this.B2.setTextColor(colour);
                this.B3.setTextColor(colour);
                this.Handicap.setTextColor(colour);
                this.C1.setTextColor(colour);
                this.C2.setTextColor(colour);
                this.D1.setTextColor(colour);
                this.D2.setTextColor(colour);
                this.E1.setTextColor(colour);
                this.E2.setTextColor(colour);
            }
        }

        public void toggleSelectedTeam(Integer row) {

            // Example: with selection 3, tapping row 3 gives -1 and tapping row 5 gives 5.
            selection = selection.equals(row) ? -1 : row;

            // Warns only when a row is being expanded, not when it is collapsed.
            if ((selection >= 0) && ((ybLeaderboardItem) leaderboard.get(selection)).old) {
                showOldWarning();
            }

            notifyDataSetChanged();
        }

        public void clearSelectedTeam() {
            selection = -1;
        }

        private final LayoutInflater mInflator;

        public LeaderboardAdapter() {
            super();
            // Needs the fragment attached to an activity when the adapter is constructed.
            mInflator = LayoutInflater.from(Leaderboard.this.getActivity());
        }

        @Override
        public int getCount() {
            return leaderboard.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the boxed position, not the leaderboard item; callers needing the item index
            // leaderboard themselves.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            ybRaceSession s = ybRaceSession.getSession();
            Tag t = s.currentTag;
            // these could be moved to xml
            int width = Leaderboard.this.getActivity().getWindowManager().getDefaultDisplay().getWidth();


            // Cells are looked up and sized only when a row is first inflated; recycled rows reuse
            // the holder stored in the view tag.
            if (view == null) {
                view = mInflator.inflate(R.layout.row_leaderboard, parent, false);


                holder = new ViewHolder();

                holder.Poz = (TextView) view.findViewById(R.id.Poz);
                holder.Team = (TextView) view.findViewById(R.id.Team);
                holder.A1 = (TextView) view.findViewById(R.id.A1);
                holder.A2 = (TextView) view.findViewById(R.id.A2);
                holder.A3 = (TextView) view.findViewById(R.id.A3);
                holder.B1 = (TextView) view.findViewById(R.id.B1);
                holder.B2 = (TextView) view.findViewById(R.id.B2);
                holder.B3 = (TextView) view.findViewById(R.id.B3);
                holder.C1 = (TextView) view.findViewById(R.id.C1);
                holder.C2 = (TextView) view.findViewById(R.id.C2);
                holder.D1 = (TextView) view.findViewById(R.id.D1);
                holder.D2 = (TextView) view.findViewById(R.id.D2);
                holder.E1 = (TextView) view.findViewById(R.id.E1);
                holder.E2 = (TextView) view.findViewById(R.id.E2);

                holder.TeamMarker = (TeamTargetMarker) view.findViewById(R.id.TeamMarker);
                holder.Handicap = (TextView) view.findViewById(R.id.handicap);

                ViewGroup.LayoutParams params;
                params = holder.Team.getLayoutParams();
                params.width = width / 3;
                holder.Team.setLayoutParams(params);

                params = holder.A1.getLayoutParams();
                params.width = width / 5;
                holder.A1.setLayoutParams(params);

                params = holder.A2.getLayoutParams();
                params.width = width / 5;
                holder.A2.setLayoutParams(params);

                params = holder.A3.getLayoutParams();
                params.width = width / 5;
                holder.A3.setLayoutParams(params);

                params = holder.B1.getLayoutParams();
                params.width = width / 5;
                holder.B1.setLayoutParams(params);

                params = holder.B2.getLayoutParams();
                params.width = width / 5;
                holder.B2.setLayoutParams(params);

                params = holder.B3.getLayoutParams();
                params.width = width / 5;
                holder.B3.setLayoutParams(params);




                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // C holds the finish time, D the elapsed time and E the corrected elapsed time. WCC
            // shows only C with extra bottom padding, DFS shows none, and other handicaps show all
            // three.
            if (position == selection) {

                // Elapsed rows are only shown for ordinary handicaps
                int detailVisibility = View.GONE;

                if (t.handicap.equals("WCC")) {
                    holder.C1.setVisibility(View.VISIBLE);
                    holder.C2.setVisibility(View.VISIBLE);
                    holder.C2.setPadding(0, 0, 0, 16);
                } else if (t.handicap.equals("DFS")) {
                    holder.C1.setVisibility(View.GONE);
                    holder.C2.setVisibility(View.GONE);
                } else {
                    holder.C1.setVisibility(View.VISIBLE);
                    holder.C2.setVisibility(View.VISIBLE);
                    detailVisibility = View.VISIBLE;
                }

                holder.D1.setVisibility(detailVisibility);
                holder.D2.setVisibility(detailVisibility);
                holder.E1.setVisibility(detailVisibility);
                holder.E2.setVisibility(detailVisibility);

            } else {

                // Collapsing explicitly is needed because a recycled view may have been the
                // expanded row.
                holder.C1.setVisibility(View.GONE);
                holder.C2.setVisibility(View.GONE);
                holder.D1.setVisibility(View.GONE);
                holder.D2.setVisibility(View.GONE);
                holder.E1.setVisibility(View.GONE);
                holder.E2.setVisibility(View.GONE);
            }

            // Bind the correct team
            currentItem = (ybLeaderboardItem) leaderboard.get(position);
            // A recycled row starts from the active colours; the rules below and a stale item's
            // grey then apply.
            holder.setStatus(true);

            holder.Team.setText(currentItem.team.name);

            // rankS and rankR must be non-null, since toString is called on them.
            if (showVmgS) {
                holder.Poz.setText(currentItem.rankS.toString());
                holder.A3.setText(currentItem.getFormattedVmgS());


            } else {
                holder.Poz.setText(currentItem.rankR.toString());
                holder.A3.setText(currentItem.getFormattedVmgR());

            }

            holder.Team.setText(currentItem.team.name);
            // Uses the default locale, e.g. 0.9876 gives "0.988", with a comma separator in some
            // locales.
            holder.Handicap.setText(String.format("%.3f", currentItem.tcf));
            holder.A1.setText(s.getDateFromEpochLeaderboard(currentItem.team.startedAt));
            holder.A2.setText(currentItem.getFormattedDtf());

            holder.B1.setText(s.getDateFromEpochLeaderboard(currentItem.team.latestTime()));
            holder.B2.setText(currentItem.getFormattedDmg());
            holder.B3.setText(currentItem.getFormattedD24());

            // For DFS, scored distance and duration replace DTF and distance, the handicap and
            // 24-hour cells are hidden, and A3 shows "Landed" only once finishedAt is positive.
            // The else branch restores visibility on views last bound in DFS mode.
            if (s.currentTag.handicap.equals("DFS")) {

                holder.A2.setText(currentItem.getFormattedDfs());
                holder.B2.setText(currentItem.elapsedFormatted);

                ViewGroup.LayoutParams params;
                params = holder.B2.getLayoutParams();
                // Widens B2 to 20 percent more than the fifth of the screen it was created with,
                // e.g. 216 to 259, so binding a recycled row again keeps that width.
                params.width = (int)(width / 5 * 1.2);

                if (currentItem.team.finishedAt > 0)
                {
                    holder.A3.setText("Landed");
                    holder.A3.setVisibility(View.VISIBLE);
                }

                else
                {
                    holder.A3.setVisibility(View.INVISIBLE);
                }

                holder.Handicap.setVisibility(View.INVISIBLE);
                holder.B3.setVisibility(View.INVISIBLE);
            } else {
                holder.Handicap.setVisibility(View.VISIBLE);
                holder.A3.setVisibility(View.VISIBLE);
                holder.B3.setVisibility(View.VISIBLE);
            }


            holder.E1.setText("Corrected Elapsed");

            // Finished teams show actual times in green. Others show estimates from the start or
            // recent fields, chosen by showVmgS.
            if (currentItem.finished) {

                holder.C1.setText("Finished");
                holder.D1.setText("Elapsed Time");

                holder.C2.setTextColor(COLOUR_FINISHED);
                holder.D2.setTextColor(COLOUR_FINISHED);
                holder.E2.setTextColor(COLOUR_FINISHED);

                holder.C2.setText(s.getDateFromEpochLeaderboard(currentItem.finishAt));
                holder.D2.setText(currentItem.elapsedFormatted);
                holder.E2.setText(currentItem.cElapsedFormatted);

            } else {

                holder.C1.setText("(Est) Finished");
                holder.D1.setText("(Est) Time");

                holder.C2.setTextColor(Color.BLACK);
                holder.D2.setTextColor(Color.BLACK);
                holder.E2.setTextColor(Color.BLACK);

                if (showVmgS) {
                    holder.C2.setText(s.getDateFromEpochLeaderboard(currentItem.eFinishS));
                    holder.D2.setText(currentItem.eElapsedSFormatted);
                    holder.E2.setText(currentItem.ceElapsedSFormatted);
                } else {
                    holder.C2.setText(s.getDateFromEpochLeaderboard(currentItem.eFinishR));
                    holder.D2.setText(currentItem.eElapsedRFormatted);
                    holder.E2.setText(currentItem.ceElapsedRFormatted);
                }

            }

            // Any status other than racing greys the name and overwrites the finish details set
            // above with dashes.
            if (currentItem.status == ybRaceStatus.RS_RACING) {
                holder.Team.setTextColor(Color.BLACK);
            } else {
                holder.Team.setTextColor(Color.rgb(204, 204, 204));
                holder.C2.setText("-");
                holder.D2.setText("-");
                holder.E2.setText("-");
            }
            // team.colour must be hex digits without the leading #, such as RRGGBB;
            // Color.parseColor throws IllegalArgumentException otherwise.
            holder.TeamMarker.MyColour = Color.parseColor("#" + currentItem.team.colour);
            // Copied to a final local because the currentItem field is overwritten by the next
            // getView before any click happens.
            final Team team = currentItem.team;
            holder.TeamMarker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((AtlasContainer2) getActivity()).showTeamOnMap(team);
                }
            });
            // Runs after every other colour change so stale rows end fully grey, including the
            // green finish values.
            if (currentItem.old) holder.setStatus(false);
            view.setBackgroundColor(currentItem.old ? COLOUR_FADED : Color.WHITE);
            return view;
        }
    }

}
