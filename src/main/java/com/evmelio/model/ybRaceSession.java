/*
 * Holds one race's settings and data as a process-wide singleton and runs its loading sequence.
 * connect starts a race setup parse. Each parser reports back through ybDidFinishWithSuccess or
 * ybDidFinishWithError with a type string, and success starts the next stage in the order SETUP,
 * INITIAL, ALL. For a live race, a timer then refreshes positions, and the leaderboard when
 * enabled, every four minutes. Results go to a weakly held ybRaceSessionDelegate. close stops the
 * timer, cancels parsers, frees team icons and drops the singleton so the next getSession builds a
 * fresh session.
 */
package com.evmelio.model;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.evmelio.parser.BinaryPositionParser;
import com.evmelio.parser.JsonRaceSetup;
import com.evmelio.parser.LeaderboardParser;
import com.evmelio.raceviewer.IconCache;
import com.google.common.collect.Ordering;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class ybRaceSession implements ybResponse {
	
	/**
	 * Shared session; close resets it to null so the next getSession call creates a new one.
	 */
	private static ybRaceSession mInstance = null;
    /**
     * Weak so the session does not keep its delegate alive; every callback checks both the
     * reference and get() for null before calling.
     */
    private WeakReference mDelegate;
    private Timer mPeriodicTimer;
	/**
	 * Non-null only between enablePeriodicUpdate and disablePeriodicUpdate; a non-null task is
	 * what stops a second timer being started.
	 */
	private TimerTask mPeriodicTimerTask;
    
    public String title;
    public String hashTag;
    public Boolean showTeams;
    public Boolean showLeaderboard;
    public Boolean showSocial;
    public Boolean showSegments;
    public Boolean showEstimatedFinish;
    public Boolean showNumericLabels;	// Show numeric labels for tracks
    public Boolean showTracksDefault;	// Show tracks by default;
    public Boolean showCourse;			// Course visible by default 
    public Boolean noCache;				// Set if the parse - should not cache results
    public Boolean isLive;				// Is race live
    public Boolean refreshTeams;			// Should the teams be refreshed after parsing
    public Boolean isLoadedEverything;
    public Boolean LimitFunctionality;
    public Integer advertDuration;		// Duration of the advert
    public Float screenDensity;			// Density of the screen 
    public double gribNorth;
    public double gribSouth;
    public double gribEast;
    public double gribWest;
    public String endpoint;
	public String mapCustomStyle;
	public double trackWidth;			// Width of the track lines on the map
	
	// Course bounds
	public double courseNorth;
	public double courseSouth;
	public double courseEast;
	public double courseWest;
	public boolean courseBounds;
	
	private JsonRaceSetup raceSetup;
    private BinaryPositionParser positionParser;
    private LeaderboardParser leaderboardParser;
    
    public String advertUrl;
    /**
     * Only the teams in scope, rebuilt by setTeamsInScope; allTeams holds every team and backs
     * lookups, retired lists and the readiness check.
     */
    public ArrayList<Team> teams;
    public ArrayList allTeams;
    public ArrayList<Tag> tags;
    public ArrayList tagsWithLeaderboard;
    public Tag currentTag;
    public ArrayList<Poi> coursePoints;
    public ArrayList POI;
    public ArrayList<Shape> shapes;
    public ArrayList<ybRace> relatedRaces;
    /**
     * Read by colourForLap: index 0 before the start, 1 when not racing, 2 off the water, 2 + lap
     * for each lap.
     */
    public ArrayList lapColours;
    public ArrayList<ybMapType> mapTypes;
    public ArrayList laps;
    /**
     * Maps the lap value of a team's current position to its LapRecord; shouldShowTeam consults it
     * only when laps has more than one entry.
     */
    public HashMap lapsMap;
    public ybRaceViewerMode viewerMode;
    public ybMapUnit mapUnit;
    public String zegmentsUrl;
    public File cachePath;

    private SimpleDateFormat mDateFormatter;
    private SimpleDateFormat mDateFormatterLb;

    public ybMapType mapType;							// Mapping

    public DefaultZoom defaultZoom;
    public Integer start;								// Start of the race
    /**
     * Compared with the current Unix time in seconds when setup finishes, to decide isLive.
     */
    public Integer stop;								// Finish of the race
    
    public String RaceURL;							// Full URL for the JSON data
	public String name;								// Race identifier, usually part of the URL
	public String tz;									// Local timezone are used by the race
	public int tzOffset;								// Offset in seconds of the race timezone from UTC
	public boolean superline = false;
	public boolean omitRetired = false;
	
	public IconCache iconCache;
	
    /**
     * Creates the session lazily on first use and returns the same object until close clears it.
     */
    public static ybRaceSession getSession()
    {
        if (mInstance == null)
        {
            synchronized (ybRaceSession.class)
            {
                mInstance = new ybRaceSession();
            }
        }
        return mInstance;
    }
    
    protected ybRaceSession()
    {
        showTeams = false;
        showLeaderboard = false;
        showSocial = false;
        showSegments = false;
        showEstimatedFinish = false;
        showNumericLabels = false;
        showTracksDefault = true;
        showCourse = false;
        noCache = false;
        isLive = false;
        refreshTeams = false;
        isLoadedEverything = false;
        
        LimitFunctionality = false;
        advertDuration = 0;
        screenDensity = 1.0f;
        
        gribNorth = 0.0;
        gribSouth = 0.0;
        gribEast = 0.0;
        gribWest = 0.0;
        endpoint = "https://yb.tl";
        mapCustomStyle = "";
        trackWidth = 1.0;
        
        // Zero bounds
        courseNorth = 0.0;
        courseSouth = 0.0;
        courseEast = 0.0;
        courseWest = 0.0;
        courseBounds = false;

        teams = new ArrayList();
        allTeams = new ArrayList();
        tags = new ArrayList();
        tagsWithLeaderboard = new ArrayList();
        coursePoints = new ArrayList();
        POI = new ArrayList();
        shapes = new ArrayList();
        relatedRaces = new ArrayList();
        lapColours = new ArrayList();
        mapTypes = new ArrayList();
        laps = new ArrayList();
    	lapsMap = new HashMap();
        // Both formatters use UTC, and the race offset is added to the epoch before formatting, so
        // output shows race-local time regardless of the device zone.
        mDateFormatter = new SimpleDateFormat("dd/MM HH:mm",java.util.Locale.UK);
        mDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        mDateFormatterLb = new SimpleDateFormat("dd MMM HH:mm",java.util.Locale.UK);
        mDateFormatterLb.setTimeZone(TimeZone.getTimeZone("UTC"));

        mapType = ybMapType.GOOGLE_TERRAIN;
        refreshTeams = false;
        start = 0;
        stop = 0;
        showTeams = false;
        showLeaderboard = false;
        showSocial = false;
        showEstimatedFinish = false;
        showSegments = false;
        noCache = false;
        isLive = false;
        refreshTeams = false;
        tzOffset = 0;
        LimitFunctionality = false;
        superline = false;
        omitRetired = false;
        iconCache = new IconCache();
	}
	
    /**
     * Passing null detaches the delegate, after which callbacks go nowhere.
     */
    public void setDelegate(ybRaceSessionDelegate delegate)
    {
    	if (delegate != null)
    	{
    		mDelegate = new WeakReference(delegate);
    	} else {
    		mDelegate = null;
    	}
    }
    
    /**
     * Only stores the values; connect builds the request URL from them, so this must come first.
     */
    public void setRace(String name, String endpoint)
    {
        this.endpoint = endpoint;
        this.name = name;
    }
    
    /**
     * Setting the current type again is a no-op and sends no callback.
     */
    public void changeMapType(ybMapType type)
    {
    	if (type != mapType)
    	{
    		// Map type has changed
            mapType = type;
            if ((mDelegate != null) && (mDelegate.get() != null))
            	((ybRaceSessionDelegate)mDelegate.get()).raceDidChangeMapType();
        }
    }
    
    /**
     * Repeat calls while a task exists do nothing; the first tick fires after 240000 ms (four
     * minutes) and then every four minutes.
     */
    public void enablePeriodicUpdate()
    {
    	Log.d("ybRaceSession","Enabling Periodic Update");
    	if (mPeriodicTimerTask == null)
    	{
    		mPeriodicTimer = new Timer();
    		mPeriodicTimerTask = new TimerTask(){
    			@Override
    			public void run() {  
    				Log.d("ybRaceSession","Tick");
    				// Runs on the Timer thread, not the UI thread, so delegate callbacks from here
    				// arrive off the main thread. Under the session's lock, so a tick cannot start
    				// parsers after close() has cleared the flag and cancelled them.
    				synchronized (ybRaceSession.this) {
    					if (isLoadedEverything) update();
    				}
    			}
    		};
    		mPeriodicTimer.scheduleAtFixedRate(mPeriodicTimerTask, 240000, 240000);
    	}
    }
    
    /**
     * The fields are nulled because a cancelled java.util.Timer cannot schedule again, so
     * enablePeriodicUpdate must build a new one.
     */
    public void disablePeriodicUpdate()
    {
    	if (mPeriodicTimerTask != null)
    	{
    		Log.d("ybRaceSession","Stopping Periodic Timer");
    		mPeriodicTimerTask.cancel();
    	}
    	if (mPeriodicTimer != null)
    	{
    		mPeriodicTimer.cancel();
    		mPeriodicTimer.purge();
    	}
    	mPeriodicTimerTask = null;
    	mPeriodicTimer = null;
    }
    
    /**
     * Linear search of allTeams by equals on teamId; returns null when no team matches.
     */
    public Team getTeamWithId(Integer teamId)
    {
    	Iterator itr = allTeams.iterator();
    	while (itr.hasNext())
    	{
    		Team team = (Team)itr.next();
    		if (team.teamId.equals(teamId))
    			return team;
    	}
    	return null;
    }
    
    /**
     * Example: lap 3 while racing gives index 5; with only five colours (indexes 0 to 4) the
     * result is gray. Any non-racing status uses index 1 without a size check, so lapColours needs
     * at least two entries.
     */
    public int colourForLap(int lap, ybRaceStatus status)
    {
    	if (status == ybRaceStatus.RS_RACING)
    	{
            // Determine the correct colour index
            int colourIndex;
            if (lap == -1)
            {
                // Off the water
                colourIndex = 2;
            } else if (lap == 0)
            {
                // On the water, before the start
                colourIndex = 0;
            } else {
                // On the water, after the start
                colourIndex = 2 + lap;
            }
            
            if (lapColours.size() > colourIndex)
                return (Integer)lapColours.get(colourIndex);
            else
                return Color.GRAY;
        } else {
            return (Integer)lapColours.get(1);
        }
    }
    
    /**
     * Gathers, from every leaderboard tag, the start entries whose team is this exact Team object
     * (identity, not equals).
     */
    public ArrayList getRigForTeam(Team team)
    {
    	ArrayList rig = new ArrayList();
    	Iterator tagItr = tagsWithLeaderboard.iterator();
    	while (tagItr.hasNext())
    	{
    		Tag tag = (Tag)tagItr.next();
    		Iterator startItr = tag.LeaderboardStart.iterator();
    		while (startItr.hasNext())
    		{
    			ybLeaderboardItem item = (ybLeaderboardItem)startItr.next();
    			if (team == item.team)
    				rig.add(item);
    		}
    	}
    	// Orders by rankS; items without a rank go last.
    	Collections.sort(rig,new PositionComparator());
    	return rig;
    }
    
    /**
     * Same linear search as getTeamWithId, over tags.
     */
    public Tag getTagWithId(Integer tagId)
    {
    	Iterator itr = tags.iterator();
    	while (itr.hasNext())
    	{
    		Tag tag = (Tag)itr.next();
    		if (tag.tagId.equals(tagId))
    			return tag;
    	}
    	return null;
    }
  	
    /**
     * Builds the union of teams from tags marked TD_SHOW_CHECKED, skipping duplicates and, when
     * omitRetired is set, retired teams; a new list replaces teams rather than editing the old
     * one.
     */
    public void setTeamsInScope()
    {
    	ArrayList inclusive = new ArrayList();
		Iterator tagItr = tags.iterator();
		while (tagItr.hasNext())
		{
			Tag tag = (Tag)tagItr.next();
			if (tag.show == ybTeamDisplay.TD_SHOW_CHECKED)
			{
				Iterator teamItr = tag.Teams.iterator();
				while (teamItr.hasNext())
				{
					Team team = (Team)teamItr.next();
					if (!inclusive.contains(team))
					{
						if ((!omitRetired) || (team.status != ybRaceStatus.RS_RETIRED))
							inclusive.add(team);
					}
				}
			}
		}
		Log.d("ybRaceSession", "There are "+inclusive.size() + " teams in scope");
		this.teams = inclusive;
    }
    
    // Extract a string from an epoch
    public String getDateFromEpoch(int epoch, boolean longForm)
    {
    	if (longForm)
    	{
    		// The offset sum is widened to long before the multiply by 1000; e.g. epoch 0 with
    		// tzOffset 3600 gives "01/01 01:00", and long form appends tz.
    		return mDateFormatter.format(new Date((long)(epoch + tzOffset)*1000))+" "+tz;
    	} else {
    		return mDateFormatter.format(new Date((long)(epoch + tzOffset)*1000));
    	}
    }
    
    /**
     * cachePath is kept for the ALL stage; RaceURL becomes endpoint + "/JSON/" + name, so setRace
     * must have run. Setup completion arrives as SETUP.
     */
    public void connect(File cachePath)
    {
    	this.cachePath = cachePath;
    	RaceURL = endpoint+"/JSON/"+name;
        raceSetup = new JsonRaceSetup();
        raceSetup.setDelegate((ybResponse)this);
        raceSetup.parseRaceSetup();
    }
    
    /**
     * Cancels any parser still running so at most one of each is active; the leaderboard is
     * fetched only when showLeaderboard is set.
     */
    public synchronized void update()
    {
        if (positionParser != null)
        {
            positionParser.cancel();
            positionParser = null;
        }

        if (leaderboardParser != null)
        {
        	leaderboardParser.cancel();
        	leaderboardParser = null;
        }
        
        positionParser = new BinaryPositionParser();
        positionParser.setDelegate((ybResponse)this);
        positionParser.parseLatest();
        if (showLeaderboard)
        {
            leaderboardParser = new LeaderboardParser();
            leaderboardParser.setDelegate((ybResponse)this);
            leaderboardParser.parseLeaderboard();
        }
    }
    
    /**
     * Cancels and releases every parser; used by close and on any reported error.
     */
    public synchronized void cancel()
    {
    	Log.d("ybRaceSession","Cancel");
    	if (raceSetup != null)
    	{
    		raceSetup.cancel();
    		raceSetup = null;
    		
    	}
        if (positionParser != null)
        {
            positionParser.cancel();
            positionParser = null;
        }

        if (leaderboardParser != null)
        {
        	leaderboardParser.cancel();
        	leaderboardParser = null;
        }
    }
    
    /**
     * The flag is cleared and the timer stopped first so no tick can start new parsers; the
     * delegate is detached before cancelling so later callbacks reaching this session find no
     * delegate.
     */
    public void close() 
    {
    	// Prevent any further update
    	isLoadedEverything = false;
    	disablePeriodicUpdate();
    	
    	Log.d("ybRaceSession","Close Race");
        if (mDelegate != null)
        {
        	mDelegate.clear();
            mDelegate = null;
        }

        // Cancel any pending requests
        cancel();
           
        // Closing the race means clearing all race data
        Iterator teamItr = allTeams.iterator();
        while (teamItr.hasNext())
        {
        	Team team = (Team)teamItr.next();
        	if (team.icon != null)
        	{
        		// Frees the bitmap's pixel memory; the field is nulled so nothing draws a recycled
        		// bitmap.
        		team.icon.recycle();
        		team.icon = null;
        	}
        }
        
        // Callers still holding this object keep a closed session; getSession will build a new
        // one.
        mInstance = null;
    }
    
    /**
     * Null or non-positive epochs give an empty string; otherwise the "dd MMM HH:mm" form, e.g.
     * "05 Mar 14:30".
     */
    public String getDateFromEpochLeaderboard(Integer epoch)
    {
    	// Extract a string from an epoch
    	if ((epoch != null) && (epoch > 0))
    	{
    		return mDateFormatterLb.format(new Date((long)(epoch + tzOffset)*1000));
    	} else 
    		return "";
    }
    
    /**
     * Ready means at least one team has been loaded; checked before handling any success type.
     */
    private boolean isReady()
    {
    	return (allTeams.size() != 0);
    }
    
    /**
     * Taken from allTeams, so it ignores which tags are in scope.
     */
    public ArrayList getRetired()
    {
    	ArrayList retired = new ArrayList();
    	Iterator teamItr = allTeams.iterator();
    	while (teamItr.hasNext())
    	{
    		Team team = (Team)teamItr.next();
    		if (team.status == ybRaceStatus.RS_RETIRED)
    			retired.add(team);
    	}
    	return retired;
    }
    
    /**
     * Visible unless the race has more than one lap and the team's current lap maps to a
     * LapRecord; no position or an unknown lap counts as visible.
     */
    public Boolean shouldShowTeam(Team team)
    {
		if (laps.size() > 1)
		{
			if (team.currentPosition != null)
			{
				LapRecord lap = (LapRecord)lapsMap.get(team.currentPosition.lap);
				if (lap != null)
        		  return lap.visible;
			}
		}
		return true;
    }
    
    @Override
	public void ybDidFinishWithSuccess(String type) {
		// With no teams, any success type only reports raceNotReady and the loading chain stops.
		if (! isReady())
    	{
    		// No teams have been loaded
    		if ((mDelegate != null) && (mDelegate.get() != null))
    			((ybRaceSessionDelegate)mDelegate.get()).raceNotReady();
    	} else {
    		if (type.equals("SETUP")) {
    			raceSetup = null;
    			// stop is in seconds, so the current time in milliseconds is divided by 1000
    			// before comparing.
    			if (stop > (new Date().getTime() / (long)1000))
    				isLive = true;
    			if ((mDelegate != null) && (mDelegate.get() != null))
    			{
    				((ybRaceSessionDelegate)mDelegate.get()).raceDidChangeMapType();
    			}
    	        positionParser = new BinaryPositionParser();
    	        positionParser.setDelegate((ybResponse)this);
    			positionParser.parseInitialTwo();
    		} else if (type.equals("INITIAL"))
    		{
    			// Falls back to the first tag when no tag has a leaderboard; tags must then hold
    			// at least one entry.
    			setTeamsInScope();
    			if (tagsWithLeaderboard.size() > 0)
    				currentTag = (Tag)tagsWithLeaderboard.get(0);
    			else
    				currentTag = tags.get(0);
    			if ((mDelegate != null) && (mDelegate.get() != null))
    			{
    				((ybRaceSessionDelegate)mDelegate.get()).raceDidLoadSuccessfully();
    			}
    	        positionParser = new BinaryPositionParser();
    	        positionParser.setDelegate((ybResponse)this);
    			// The full history parse is given the cache directory passed to connect.
    			positionParser.parseAll(cachePath);
    		} else if (type.equals("ALL"))
    		{
    	        positionParser = null;
    	        // Enables timer ticks to run update; the timer itself starts only for a live race.
    	        isLoadedEverything = true;
    	        
    			if ((mDelegate != null) && (mDelegate.get() != null))
    			{
    				((ybRaceSessionDelegate)mDelegate.get()).raceDidUpdateEverything();
    			}
    			
    			if (isLive)
    		    	enablePeriodicUpdate();
    		} else if (type.equals("UPDATE"))
    		{
    			if ((mDelegate != null) && (mDelegate.get() != null))
    			{
    				((ybRaceSessionDelegate)mDelegate.get()).raceDidUpdate();
    			}
    		} else if (type.equals("LEADERBOARD"))
    		{
    			// Leaderboard completion only releases the parser and sends no callback.
    			leaderboardParser = null;
    		}
    	}
    }

    /**
     * Any error cancels every parser, not just the failing one. Refresh errors are reported as an
     * ordinary raceDidUpdate; all other types report raceDidLoadWithError. isLoadedEverything is
     * untouched, so the next tick tries again.
     */
    @Override
	public void ybDidFinishWithError(String type) {
    	cancel();
    	if ((type.equals("WIND")) || (type.equals("UPDATE")) || (type.equals("LEADERBOARD")))
    	{
    		Log.d("ybRaceSession","Error updating positions/wind/leaderboard");
    		if ((mDelegate != null) && (mDelegate.get() != null))
    		{
    			((ybRaceSessionDelegate)mDelegate.get()).raceDidUpdate();
    		}
    	} else {
    		if ((mDelegate != null) && (mDelegate.get() != null))
    		{
    			((ybRaceSessionDelegate)mDelegate.get()).raceDidLoadWithError();
    		}
    	}
	}
    
    /**
     * Example: ranks 2, null, 1 sort as 1, 2, null.
     */
    private class PositionComparator implements Comparator<ybLeaderboardItem> {
	    public int compare(ybLeaderboardItem position1, ybLeaderboardItem position2) {
	        return Ordering.natural().nullsLast().compare(position1.rankS, position2.rankS);
	    }
	}
	
}
