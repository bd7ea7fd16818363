/*
 * Lists the user's races inside a Home parent activity, opens a chosen race in one of two viewers,
 * and deletes a race after a swipe and a confirmation. Each onResume sets Home's buttons and calls
 * refreshMyRaces, which sets isLoading so the adapter shows a single loading row, then runs a
 * YbMyRacesParser with this activity as its delegate. On success the parser's race list replaces
 * mRaces, an update prompt may appear once, and getIconsInView fetches logos for the visible rows
 * through the shared Volley queue into mCache, where getView picks them up. onStop cancels the
 * logo requests and the parser.
 */
package com.evmelio.raceviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.common.base.Strings;
import com.elrivio.shopkeeper.ShopKeeper;
import com.elrivio.shopkeeper.ShopKeeperDelegate;
import com.evmelio.model.ybRace;
import com.evmelio.model.ybRaceSession;
import com.evmelio.model.ybResponse;
import com.evmelio.parser.YbDeleteRaceRequest;
import com.evmelio.parser.YbMyRacesParser;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

public class MyRaces extends Activity implements ybResponse,ShopKeeperDelegate {

    private ListView mRacesListView;
    private RaceListAdapter mRacesListAdapter;
    /**
     * Holds ybRace items. The success callback swaps in the parser's list, and swipe-to-delete
     * removes items and reinserts them in place.
     */
    ArrayList mRaces;
    private LinearLayout mBuyRacesHeader;
    private TextView mAddRacesTitle;
    private TextView mAddRacesDescription;
    private YbMyRacesParser myRacesParser;
    /**
     * Starts true, so the adapter shows the loading row until the first fetch ends. While it is
     * true, row taps are ignored.
     */
    Boolean isLoading = true;
    /**
     * Maps a logo URL to its decoded drawable. Logo responses fill it and getView reads it.
     */
    private Hashtable mCache;
    /**
     * Holds logo URLs that are already requested, so the same URL is never asked for twice at
     * once. A URL leaves it on failure so it can be tried again, and the whole list is emptied in
     * onStop.
     */
    private ArrayList mQueue;
    RequestQueue imageQueue;
    /**
     * Race dates arrive as yyyy-MM-dd and are shown as dd-MMM-yyyy. Locale.UK fixes the month
     * abbreviations whatever the device language.
     */
    SimpleDateFormat inFormater, outFormater;

    /**
     * Set the first time the update prompt is shown, so later refreshes in the same activity
     * instance do not show it again.
     */
    private Boolean ignoreUpgrade = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.myraces);

        mRaces = new ArrayList<>();
        mCache = new Hashtable();
        mQueue = new ArrayList<>();
        inFormater = new SimpleDateFormat("yyyy-MM-dd",Locale.UK);
        outFormater = new SimpleDateFormat("dd-MMM-yyyy",Locale.UK);

        mBuyRacesHeader = findViewById(R.id.BuyRacesHeader);
        mAddRacesTitle = findViewById(R.id.AddRacesTitle);
        mAddRacesDescription = findViewById(R.id.AddRacesDescription);



        mBuyRacesHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent buyRaces = new Intent(MyRaces.this, BuyRaces.class);
                startActivity(buyRaces);
            }
        });

        mRacesListView = findViewById(R.id.MyRaces);
        mRacesListView.setHorizontalScrollBarEnabled(false);
        mRacesListView.setVerticalScrollBarEnabled(false);
        mRacesListView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        mRacesListAdapter = new RaceListAdapter();
        mRacesListView.setAdapter(mRacesListAdapter);

        mRacesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // While loading, the only row is the placeholder, so taps are ignored.
                if(!isLoading) {
                    // A race without urlBase cannot be set on the session, so the user is asked to
                    // refresh instead.
                    if (Strings.isNullOrEmpty(((ybRace) mRaces.get(i)).urlBase)) {
                        new AlertDialog.Builder(MyRaces.this).setTitle("My Races").setMessage("There was a problem locating race, please refresh and try again").
                                setPositiveButton("OK", null).create().show();
                    } else {

                        // Nothing opens when Home's ensurePlayServices returns false.
                        if(ensurePlayServices()) {
                            final ybRace race = (ybRace) mRaces.get(i);

                            // startLegacy passes no extras, so the legacy viewer relies on this
                            // session state being set before the activity starts.
                            ybRaceSession.getSession().setRace(race.urlBase, race.endpoint);
                            ybRaceSession.getSession().relatedRaces = race.children;

                            ybRace.ViewerType viewerType = race.viewerType;
                            // A missing viewer type falls back to the legacy viewer. A type that
                            // matches none of the three branches opens nothing.
                            if (viewerType == null || viewerType == ybRace.ViewerType.VIEWER_LEGACY) {
                                startLegacy();
                            } else if (viewerType == ybRace.ViewerType.VIEWER_PRO) {
                                startPro(race);
                            } else if (viewerType == ybRace.ViewerType.VIEWER_PICK) {
                                // VIEWER_PICK lets the user choose a viewer. The race is captured
                                // as final so the dialog lambdas can reach it.
                                new AlertDialog.Builder(MyRaces.this)
                                        .setTitle("New Race Viewer")
                                        .setMessage("We've launched our brand new viewer.\nWhich one would you like to use?")
                                        .setPositiveButton("New Viewer \uD83D\uDE0E", (dialogInterface, i1) -> startPro(race))
                                        .setNegativeButton("Legacy Viewer", (dialogInterface, i1) -> startLegacy())
                                        .show();

                            }
                        }
                    }
                }
            }
        });

        // Main list
        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        mRacesListView,
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {
                            @Override
                            public boolean canDismiss(int position) {
                                // Swipes are allowed whenever the list holds any race; the
                                // position itself is not checked.
                                return mRaces.size() > 0;
                            }

                            @Override
                            public void onDismissIdentifier(ListView listView, Object item) {

                                // Only ybRace items handed over by the swipe listener are handled.
                                if(item != null && item instanceof ybRace){
                                    final ybRace ybRace = ((ybRace)item);
                                    // The index is taken before removal so that a No answer can
                                    // put the race back in the same place.
                                    final int position = mRaces.indexOf(item);
                                    mRaces.remove(ybRace);
                                    mRacesListAdapter.notifyDataSetChanged();

                                    // The dialog cannot be cancelled, so every removal ends in
                                    // either a restore or a delete request.
                                    new AlertDialog.Builder(MyRaces.this).setCancelable(false).setTitle(ybRace.title).setMessage("Are you sure you want to delete this race from My Races?").setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            mRaces.add(position, ybRace);
                                            mRacesListAdapter.notifyDataSetChanged();
                                        }
                                    }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // The race is already out of mRaces, so the list is
                                            // not reloaded. The delete request is sent with the
                                            // race id, and logos are then fetched for rows that
                                            // moved into view.
                                            new YbDeleteRaceRequest().execute(MyRaces.this,ybRace.raceId);
                                            mRacesListAdapter.notifyDataSetChanged();
                                            getIconsInView();
                                        }
                                    }).create().show();
                                }
                            }

                            @Override
                            public void onStopScrolling() {
                                // Logos are fetched only when scrolling stops, and only for the
                                // rows visible at that point.
                                getIconsInView();
                            }

                            @Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {

                            }
                        });
        mRacesListView.setOnTouchListener(touchListener);
        mRacesListView.setOnScrollListener(touchListener.makeScrollListener());

        // The app's one request queue, so opening the screen again starts no new threads.
        imageQueue = AtlasApplication.getRequestQueue();

        initShopKeeper();
    }

    public void startLegacy(){
        Intent myIntent = new Intent(MyRaces.this, AtlasContainer2.class);
        startActivity(myIntent);
    }

    /**
     * Passes the race's proUrl and title, which NewViewer reads back from its extras under the
     * same keys.
     */
    public void startPro(ybRace ybRace){
        Intent myIntent = new Intent(MyRaces.this, NewViewer.class);
        myIntent.putExtra("url", ybRace.proUrl);
        myIntent.putExtra("title", ybRace.title);
        startActivity(myIntent);

    }


    @Override
    protected void onResume() {
        super.onResume();

        // The activity must be hosted by Home, because getParent is cast without a check. Home's
        // left and right buttons are pointed at Settings and Refresh again on every resume, and
        // the list reloads each time the screen returns.
        Home home = (Home) getParent();
        home.setLeftButton("Settings", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent settings = new Intent(MyRaces.this, Settings.class);
                startActivity(settings);
            }
        });
        home.setRightButton("Refresh", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshMyRaces();
            }
        });
        refreshMyRaces();

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only requests tagged MyRaces are cancelled, so other users of the shared queue are left
        // alone.
        if(imageQueue != null){
            imageQueue.cancelAll("MyRaces");
        }
        // Cancelled requests call no listener, so their logos are asked for again on return.
        mQueue.clear();

        // The race list request is stopped too; onResume starts a fresh one.
        if(myRacesParser != null) {
            myRacesParser.stopRequest();
        }

    }

    /**
     * The ShopKeeper singleton is initialised before ensureUser is called. The delegate is held in
     * a WeakReference, so the singleton does not keep this activity reachable.
     */
    private void initShopKeeper(){

        ShopKeeper.getShopKeeper().init(this);
        ShopKeeper.getShopKeeper().delegate = new WeakReference<>(this);
        ShopKeeper.getShopKeeper().ensureUser();


    }

    /**
     * Requests logos for the rows from the first to the last visible position. A URL goes into
     * mQueue before its request, stays there after success and is removed only on error. A
     * response posts to the UI thread, caches the drawable under its URL and notifies the adapter,
     * so getView redraws the row with the logo. Any exception in the loop is printed and ends the
     * pass.
     */
    public void getIconsInView(){

        try {
            for(int i = mRacesListView.getFirstVisiblePosition(); i <= mRacesListView.getLastVisiblePosition(); i++){

                final String url = ((ybRace)mRaces.get(i)).logo;
                if(mRaces.size() > i && !Strings.isNullOrEmpty(url) && !mQueue.contains(url)) {
                    mQueue.add(url);

                    // A width and height of 0 ask Volley to decode the bitmap at full size without
                    // scaling.
                    ImageRequest imageRequest = new ImageRequest(url,
                            new Response.Listener<Bitmap>() {
                                @Override
                                public void onResponse(final Bitmap response) {

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mCache.put(url, new BitmapDrawable(getResources(),response));
                                            mRacesListAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }, 0, 0, null,
                            new Response.ErrorListener() {
                                public void onErrorResponse(VolleyError error) {



                                    // Removing the URL lets a later pass try it again.
                                    mQueue.remove(url);
                                }
                            });

                    // The tag lets onStop cancel just these requests.
                    imageRequest.setTag("MyRaces");
                    imageQueue.add(imageRequest);
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Shows the loading row at once, stops any earlier parser, then starts a new one. The new
     * parser must sit in the field, because the success callback reads Races from myRacesParser.
     */
    public void refreshMyRaces(){

        isLoading = true;
        mRacesListAdapter.notifyDataSetChanged();

        if(myRacesParser != null){
            myRacesParser.stopRequest();
        }

        myRacesParser = new YbMyRacesParser();
        myRacesParser.setDelegate(this);
        myRacesParser.execute(this);
    }

    public boolean ensurePlayServices(){

        // Passes the check to the Home parent; the cast fails if another activity hosts this one.
        return ((Home)getParent()).ensurePlayServices();
    }

    @Override
    public void ybDidFinishWithSuccess(String event) {

        // The work is posted to the UI thread because it changes mRaces and the adapter.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isLoading = false;
                // mRaces now refers to the parser's list, so later removals and inserts act on
                // that list.
                mRaces = myRacesParser.Races;

                mRacesListAdapter.notifyDataSetChanged();

                // The parser's upgrade flag brings up the prompt only the first time. The dialog
                // cannot be cancelled, so the user must pick Cancel or Update.
                if(myRacesParser.upgrade && !ignoreUpgrade) {
                    ignoreUpgrade = true;
                    new AlertDialog.Builder(MyRaces.this).setCancelable(false).setTitle("Update available").
                            setMessage("For the best viewing experience - please update YB Races via Google Play").
                            setNegativeButton("Cancel", null).
                            setPositiveButton("Update", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    try {
                                        // The market URI opens the store page. If starting it
                                        // throws, the exception is printed and nothing else
                                        // happens.
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.evmelio.raceviewer"));
                                        startActivity(intent);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }).create().show();
                }

                // Logos are fetched now and again 200 ms later, once the list has laid out the new
                // rows, so the second pass sees their visible positions.
                getIconsInView();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getIconsInView();
                    }
                },200);


            }
        });

    }

    @Override
    public void ybDidFinishWithError(String event) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing isLoading brings back whatever mRaces held before the refresh, which is
                // empty on a first load.
                isLoading = false;
                mRacesListAdapter.notifyDataSetChanged();

                new AlertDialog.Builder(MyRaces.this).setTitle("My Races").setMessage("Please ensure that you have an internet connection and try again").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mRacesListAdapter.notifyDataSetChanged();
                    }
                }).create().show();

            }
        });

    }

    @Override
    public void shopKeeperPurchaseSuccess(String event) {



    }

    public class RaceListAdapter extends BaseAdapter {

        private final LayoutInflater mInflator;

        public RaceListAdapter() {

            mInflator = (LayoutInflater) MyRaces.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {

            // While loading, exactly one row is shown, the placeholder; otherwise there is one row
            // per race.
            if (isLoading) {
                return 1;
            } else {
                return mRaces.size();
            }
        }

        @Override
        public Object getItem(int i) {
            // Rows are not reached through getItem; clicks read mRaces by position.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View currentView, ViewGroup viewGroup)
        {
            View view = null;

            // The loading row is inflated fresh and never recycled. A recycled view is reused only
            // if it has a tag, and every race row gets its race as its tag.
            if (isLoading) {
                view = mInflator.inflate(R.layout.row_loading,viewGroup,false);
            } else {
                if (currentView != null && currentView.getTag() != null) {
                    view = currentView;
                } else {
                    view = mInflator.inflate(R.layout.row_race, viewGroup, false);
                }

                view.setTag(mRaces.get(i));

                TextView raceName = view.findViewById(R.id.RaceName);
                TextView date = view.findViewById(R.id.Date);
                ImageView thumb = view.findViewById(R.id.Thumb);

                raceName.setText(((ybRace) mRaces.get(i)).title);

                try {
                    // A date that fails to parse is printed, and the date view keeps its current
                    // text.
                    date.setText(outFormater.format(inFormater.parse(((ybRace) mRaces.get(i)).date)));
                }catch (ParseException ex){
                    ex.printStackTrace();
                }

                // A race whose logo has not arrived gets no image, so a recycled row does not keep
                // another race's logo.
                if(((ybRace) mRaces.get(i)).logo != null && mCache.get(((ybRace) mRaces.get(i)).logo) != null){
                    thumb.setImageDrawable((Drawable)mCache.get(((ybRace) mRaces.get(i)).logo));
                }else {
                    thumb.setImageDrawable(null);
                }
            }
            return view;
        }
    }

}
