/*
 * Tab container that hosts MyRaces, About and BuyRaces as three tabs, with the Buy Races tab's
 * indicator hidden so it cannot be picked from the tab bar. onCreate builds the tabs, styles every
 * tab indicator, then checks for Google Play services. setLeftButton and setRightButton set up the
 * title-bar buttons.
 */
package com.evmelio.raceviewer;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class Home extends TabActivity {
	
	private RelativeLayout mYellowBar;
	private Button mLeftButton;
	private Button mRightButton;
	private TabHost tabHost;	
	public Boolean mAutoPurchase = false;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.home);
        
        mYellowBar = (RelativeLayout) findViewById(R.id.YellowBar);
        mLeftButton = (Button) findViewById(R.id.LeftButton);
        mRightButton = (Button) findViewById(R.id.RightButton);
        
        Resources resources = getResources(); 
        tabHost = getTabHost(); 
                    
        // Tabs are added in this order, so index 2 below refers to BuyRaces.
        Intent intent = new Intent().setClass(this, MyRaces.class);
        TabHost.TabSpec spec = tabHost.newTabSpec("MY-RACES").setIndicator("My Races", resources
			.getDrawable(R.drawable.tab_my_races))
			.setContent(intent);		            
        tabHost.addTab(spec);
        
        intent = new Intent().setClass(this, About.class);
        spec = tabHost.newTabSpec("ABOUT").setIndicator("About", resources
	        	.getDrawable(R.drawable.tab_about))
	        	.setContent(intent);
		
		tabHost.addTab(spec);      
		
		intent = new Intent().setClass(this, BuyRaces.class);
        spec = tabHost.newTabSpec("BUY-RACES").setIndicator("Buy Races", resources
			.getDrawable(R.drawable.tab_my_races))
			.setContent(intent);		            
        tabHost.addTab(spec);
		        
		// Hides only the third indicator; the BuyRaces tab and its activity stay in the host.
		tabHost.getTabWidget().getChildAt(2).setVisibility(View.GONE);
		// The style loop covers the hidden tab too.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
		    
		    tabHost.getTabWidget().getChildAt(i)
		            .setBackgroundResource(R.drawable.tabs);
		    TextView tv = (TextView)tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
		    tv.setTextColor(resources.getColorStateList(R.color.tabs_text));
		}
		
		ensurePlayServices();
    }
    
    /**
     * Returns true only when Play services report SUCCESS; otherwise shows Google's error dialog
     * if one exists for that code, and request code 1000 comes back to onActivityResult. Any
     * exception is printed and leaves the result false.
     */
    public boolean ensurePlayServices() {
		boolean bResult = false;
		try {
			GoogleApiAvailability avail = GoogleApiAvailability.getInstance();
			int iAvail = avail.isGooglePlayServicesAvailable(this);
			bResult = (iAvail == ConnectionResult.SUCCESS);
			if (!bResult)
			{
				Dialog dlg = avail.getErrorDialog(this, iAvail, 1000);
				if (dlg!=null) {
					dlg.show();
				}
			}
			Log.i("HOME","Checking playServices " + bResult);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return bResult;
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
    
    @Override
    protected void onPause() {
        super.onPause();
        // Slide-left transition whenever this screen is paused.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
    }
}
