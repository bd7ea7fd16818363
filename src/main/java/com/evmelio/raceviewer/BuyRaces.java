/*
 * Lists races fetched by YbBuyRacesParser, filters them by title as the user types, loads each
 * visible row's logo through the app's shared Volley queue, and passes a tap on a race not yet
 * owned to ShopKeeper. onResume calls refreshRaces, which sets isLoading so the adapter shows one
 * loading row until ybDidFinishWithSuccess or ybDidFinishWithError runs on the UI thread.
 * mRacesAll holds the full fetched list and mRaces the filtered list that the adapter and click
 * handler both index, so filterResults must run whenever mRacesAll changes. A logo URL stays in
 * mQueue from its request until the request fails or onStop clears it, which keeps it from being
 * requested twice; loaded logos go into mCache for getView.
 */
package com.evmelio.raceviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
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
import com.evmelio.model.ybResponse;
import com.evmelio.parser.YbBuyRacesParser;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;

public class BuyRaces extends Activity implements ybResponse, ShopKeeperDelegate {
	
	private Button mLeftButton;	
	private Button mRightButton;
	
	private ListView mRacesListView;
	/**
	 * Rows the adapter shows: either the same list object as mRacesAll or a filtered copy built by
	 * filterResults.
	 */
	private ArrayList mRaces;
	private ArrayList mRacesAll;
	private RaceListAdapter mRacesListAdapter;	
	/**
	 * True from creation until the first parser callback; while true the adapter shows one loading
	 * row and taps are ignored.
	 */
	private Boolean isLoading = true;
	
	private TextView raceSearch;
	
	/**
	 * Logo URL to BitmapDrawable; getView reads it, and no code here removes entries.
	 */
	private Hashtable mCache;
	/**
	 * URLs with a request in flight or already answered.
	 */
	private ArrayList<String> mQueue;
	
	private YbBuyRacesParser buyRacesParser;	
	
	/**
	 * Parse and display formats used by getView for each row's date.
	 */
	SimpleDateFormat inFormater;
	SimpleDateFormat outFormater;
	
	ShopKeeper shop;
	
	RequestQueue imageQueue;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.buyraces);
        
        raceSearch = (TextView) findViewById(R.id.RaceSearch);
        // Filters on every edit; the setText("") in ybDidFinishWithSuccess also fires this.
        raceSearch.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
            	filterResults(s.toString());            	
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void onTextChanged(CharSequence s, int start, int before,int count){}        	
        });
        
        mLeftButton = (Button) findViewById(R.id.LeftButton);
        mRightButton = (Button) findViewById(R.id.RightButton);
        
        mRaces = new ArrayList();
        mRacesAll = new ArrayList();
        mCache = new Hashtable();
        mQueue = new ArrayList();
        
        inFormater = new SimpleDateFormat("yyyy-MM-dd");
        outFormater = new SimpleDateFormat("dd-MMM-yyyy");
        
        mRacesListView = (ListView)findViewById(R.id.MyRaces);
        mRacesListView.setHorizontalScrollBarEnabled(false);
        mRacesListView.setVerticalScrollBarEnabled(false);
        mRacesListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mRacesListAdapter = new RaceListAdapter();
        mRacesListView.setAdapter(mRacesListAdapter);        
        mRacesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, final View v, final int position, long id) {
            	
            	// While loading, the one row is the placeholder, so position does not map to a
            	// race.
            	if(isLoading)
            		return;
            	
            	hideKeyboard();
            	
            	// Position indexes the filtered mRaces, not mRacesAll.
            	ybRace race = (ybRace)mRaces.get(position);
            	if(race.isPurchased){
            		new AlertDialog.Builder(BuyRaces.this)
            	    .setTitle(race.title)
            	    .setMessage("You've already got this race - you can view it in your 'My Races'")
            	    .setPositiveButton("Show 'My Races'", new DialogInterface.OnClickListener() {
            	        public void onClick(DialogInterface dialog, int which) { 
            	        	// RESULT_FIRST_USER tells the caller to show 'My Races'.
            	        	setResult(RESULT_FIRST_USER);
            	        	onBackPressed();
            	        }
            	     })
            	     .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            	        public void onClick(DialogInterface dialog, int which) { 
            	        	
            	        }
            	     })
            	     .create().show();
            	}else{
            		// A successful purchase comes back through shopKeeperPurchaseSuccess via the
            		// delegate set in initShopKeeper.
            		shop.free(race.raceId);
            	}            	
            }});
        
        mRacesListView.setOnScrollListener(new AbsListView.OnScrollListener(){            
            public void onScrollStateChanged(AbsListView listView, int scrollState) {
                // Logos load only once scrolling stops, not on every scroll frame.
                if (scrollState == SCROLL_STATE_IDLE) {
                	getIconsInView();
                }
            }
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });
        
        // The app's one request queue, so opening the screen again starts no new threads.
        imageQueue = AtlasApplication.getRequestQueue();
        
        initShopKeeper();
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    	
    	// Buttons are set on every resume, and the list is fetched again each time the screen
    	// returns to the front.
    	setLeftButton("Back", new View.OnClickListener() {
    		public void onClick(View v) {
    			onBackPressed(); 
           }});
    		
    	setRightButton("Refresh", new View.OnClickListener() {
  			public void onClick(View v) {
  				hideKeyboard();
    			refreshRaces(); 
    		}});    		    		   
    	   
    	refreshRaces();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	if(imageQueue != null)
    		imageQueue.cancelAll("BuyRaces");
    	// Cancelled requests call no listener, so their logos are asked for again on return.
    	mQueue.clear();
		
		// refreshRaces in onResume starts a new fetch after this stop.
		if(buyRacesParser != null)
			buyRacesParser.stopRequest();	
    }        
    
    public void onBackPressed() {		 
    	super.onBackPressed();
    	// Plays the slide-out-to-right transition after the activity finishes.
    	overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
	}
    
    /** Hides the keyboard */
    private void hideKeyboard() {
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(raceSearch.getWindowToken(), 0);
    }
    
    private void filterResults(String b) {
    	
    	// Null or empty restores the full list by reference; this branch does not call
    	// getIconsInView, so callers that need logos call it themselves.
    	if(Strings.isNullOrEmpty(b)){
    		mRaces = mRacesAll; 
    		mRacesListAdapter.notifyDataSetChanged();
    		
    		return;
    	}
    	
    	ArrayList newRaces = new ArrayList();
    	
    	ybRace race;
    	for(int i=0; i<mRacesAll.size(); i++){
    		race = ((ybRace)mRacesAll.get(i));
    		// Case-insensitive substring match on the title; for example "ber" keeps a race titled
    		// "Berlin Marathon".
    		if(race.title.toUpperCase().contains(b.toUpperCase()))
    			newRaces.add(race);    		    			
    	}
    	
    	mRaces = newRaces;
    	mRacesListAdapter.notifyDataSetChanged();
    	// Rows newly brought into view by the filter may need logos.
    	getIconsInView();                
    }  
    
    /**
     * Walks the visible positions from first to last and requests each logo not already in mQueue;
     * any exception is printed and ends the pass, and logos not reached are requested on a later
     * call.
     */
    public void getIconsInView(){
    	    	
    	try{
    		if(mRaces.size() > 0){
    			
    			int first = this.mRacesListView.getFirstVisiblePosition(); 
    			int last = this.mRacesListView.getLastVisiblePosition(); 
    			
    			for(int a=first;a<=last;a++){
    				
    				String url = ((ybRace)mRaces.get(a)).logo;    				
    				// Skips races without a logo and URLs already requested.
    				if(url != null && !mQueue.contains(url)){
    					    					
    					mQueue.add(url);
    					    					
    					// Max width and height of 0 let Volley decode the image at full size.
    					ImageRequest ir = new ImageRequest(url,
    							new Response.Listener<Bitmap>() {	
    								public void onResponse(final Bitmap response) {
    									runOnUiThread(new Runnable() {
    										public void run() {
    											// Stores the logo and redraws the rows so getView
    											// picks it up from mCache.
    											mCache.put(url, new BitmapDrawable(getResources(), response));
    											mRacesListAdapter.notifyDataSetChanged();
    										}
    									});    									
    								}
    							}, 0, 0, null,
    							new Response.ErrorListener() {
    								public void onErrorResponse(VolleyError error) {		
    									
    									// Dropping the URL lets a later pass try it again.
    									mQueue.remove(url);
    								}
    							});
    					
    					// The tag lets onStop cancel only this screen's requests on the shared
    					// queue.
    					ir.setTag("BuyRaces");
    					imageQueue.add(ir);    					    					    					
    				}    				
    			}
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    private void initShopKeeper(){
    	shop = ShopKeeper.getShopKeeper();
    	shop.init(BuyRaces.this);	
    	// ShopKeeper is a shared singleton; holding the delegate weakly keeps it from keeping this
    	// activity alive.
    	shop.delegate = new WeakReference<ShopKeeperDelegate>(this);    	
    }    
    
    public void refreshRaces() {
    	
    	// Switches the adapter to the single loading row until a parser callback clears the flag.
    	isLoading = true;
		mRacesListAdapter.notifyDataSetChanged();
		
		// Stops any earlier parser before the field is replaced, since the success callback reads
		// its results from buyRacesParser.
		if(buyRacesParser != null)
			buyRacesParser.stopRequest();			
		
    	buyRacesParser = new YbBuyRacesParser();
    	buyRacesParser.setDelegate(BuyRaces.this);
    	buyRacesParser.execute(BuyRaces.this);
    }
    
    public void ybDidFinishWithSuccess(String message) {      	    	
	    runOnUiThread(new Runnable() {
			public void run() {
				isLoading = false;
								
				// Results are read from the current parser on the UI thread.
				mRacesAll = buyRacesParser.Races;
				
		    	raceSearch.setText("");
		    	// Clearing the search and filtering with null makes mRaces the full new list.
		    	filterResults(null);
		    	getIconsInView();
		    	
		    	// post delay
    			Handler handler = new Handler();
    	        // A second pass 200 ms later covers rows the list view has laid out since the
    	        // first pass.
    	        handler.postDelayed(new Runnable() {
    	           public void run() {
    	        	   getIconsInView();
    	           }
    	        }, 200);
			}
		});
    }
    
    public void ybDidFinishWithError(String message)
    {  	
    	runOnUiThread(new Runnable() {
    		public void run() {
    			// mRaces is left as it was, so the list shows the races loaded before, or none on
    			// a first load.
    			isLoading = false;
    			mRacesListAdapter.notifyDataSetChanged();
    			
    			new AlertDialog.Builder(BuyRaces.this).setTitle("Add Races")
    			.setMessage("Ensure that you have an internet connection and try again")
    			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					
    					mRacesListAdapter.notifyDataSetChanged();
    				}
    			}).create().show();
    		}
    	});    	    	
    }
    
    /**
     * Null text hides the button; otherwise the text and listener replace any set earlier.
     */
    public void setLeftButton(String text, View.OnClickListener listener){
    	if(text == null)
    		mLeftButton.setVisibility(View.INVISIBLE);
    	else{
    		mLeftButton.setText(text);
    		mLeftButton.setOnClickListener(listener);
    		mLeftButton.setVisibility(View.VISIBLE);
    	}
    }
    
    public void setRightButton(String text, View.OnClickListener listener){
    	if(text == null)
    		mRightButton.setVisibility(View.INVISIBLE);
    	else{
    		mRightButton.setText(text);
    		mRightButton.setOnClickListener(listener);
    		mRightButton.setVisibility(View.VISIBLE);
    	}
    }    
    
    /**
     * Runs on the UI thread because the callback may arrive from another thread.
     */
    public void shopKeeperPurchaseSuccess(String response) {
    	
    	runOnUiThread(new Runnable() { 
			public void run() {		
    	
    			new AlertDialog.Builder(BuyRaces.this)
    		    .setTitle("Add Races")
    		    .setMessage("You've successfully added this race")
    		    .setPositiveButton("Show 'My Races'", new DialogInterface.OnClickListener() {
    		        // Unlike the already-owned dialog, this one sets no result before going back.
    		        public void onClick(DialogInterface dialog, int which) { 
    		        	
    		        	onBackPressed();
    		        }
    		     })
    		     .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		        public void onClick(DialogInterface dialog, int which) { 
    		        	
    		        	// Cancel stays on this screen and fetches the list again.
    		        	refreshRaces();
    		        }
    		     })
    		     .create().show();     
    		}
    	});    	
    }
        
    public class RaceListAdapter extends BaseAdapter{
		
        private final LayoutInflater mInflator;
        
        public RaceListAdapter(){
            mInflator = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        } 
        /**
         * One placeholder row while loading; otherwise one row per filtered race.
         */
        public int getCount(){
        	if(isLoading)
        		return 1;
        	else    		
        		return mRaces.size();
        }        
        /**
         * Items are not exposed through the adapter; the click handler reads mRaces directly.
         */
        public Object getItem(int position){ return null; }
        public long getItemId(int position){ return 0; }
        
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;           
            
            if(isLoading)
            	rowView = mInflator.inflate(R.layout.row_loading, parent, false);
            else {
            	// The tag marks a view inflated as a race row; loading rows carry no tag, so they
            	// are never reused for a race.
            	if (rowView == null || rowView.getTag()==null) {  	            
	   	            rowView = mInflator.inflate(R.layout.row_buy_race, parent, false);    	     
	   	            rowView.setTag(1);
            	}
   	            		            	            
	            TextView raceName = (TextView)rowView.findViewById(R.id.RaceName);
	            TextView raceDate = (TextView)rowView.findViewById(R.id.RaceDate);
	            TextView racePrice = (TextView)rowView.findViewById(R.id.RacePrice);
	            ImageView thumb = ((ImageView) rowView.findViewById(R.id.Thumb));
	            
	            // Colours are set on every bind because rows are recycled.
	            raceDate.setTextColor(Color.DKGRAY);
	            racePrice.setTextColor(Color.rgb(0, 128, 0));
	            
	            try{
	            
	            	ybRace race = (ybRace)mRaces.get(position);
	            	raceName.setText(race.title);
	            	// Cleared first so a recycled row does not keep another race's date when
	            	// parsing fails.
	            	raceDate.setText("");
	            	
	            	// Owned and chargeable shows "Purchased", owned but free shows "Added", and
	            	// not owned shows "Free".
	            	if(race.isPurchased){
	                	if(race.isChargable)
	                		racePrice.setText("Purchased");
	                	else
	                		racePrice.setText("Added");
	                }else{
	                	racePrice.setText("Free");
	                }	            	            	
	            	
	            	// Dates arrive as yyyy-MM-dd and are shown as dd-MMM-yyyy; for example,
	            	// 2015-03-07 becomes 07-Mar-2015. If parsing fails, the date stays empty.
	            	raceDate.setText(outFormater.format(inFormater.parse(race.date)));
	            	
	            }catch(Exception e){
	            	Log.d("BuyRaces", e.toString());
	            }   
	            
		        // Shows the cached logo, or none while it loads, which also clears the image left
		        // on a recycled row.
		        if(((ybRace)mRaces.get(position)).logo != null && mCache.get(((ybRace)mRaces.get(position)).logo) != null){
		            thumb.setImageDrawable((Drawable)mCache.get(((ybRace)mRaces.get(position)).logo));
		        }else{ 
		            thumb.setImageDrawable(null);
		        } 
	       	            
            }           
            		   
            return rowView;
        }
        
		
	}
}
