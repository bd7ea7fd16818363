/*
 * Draws a course profile in a view: altitude is plotted against a progress fraction from 0 to 1,
 * which is fetched as JSON, with coloured ranges filling the area under the line, grid lines,
 * labels and a dot for each team. pcFrom and pcTo hold the visible window, and pc2x, x2pc and
 * every draw step read that shared state. A drag selects a span and zooms to it, a tap reports the
 * nearest team to the delegate, and the three buttons shift or reset the window. initUserInterface
 * must run before load, because the response handler changes the buttons' visibility.
 */
package com.evmelio.raceviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evmelio.model.Team;
import com.evmelio.model.ybRaceSession;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own touch listener, so all gestures reach onTouch.
 */
public class SuperlineView extends View implements View.OnTouchListener {

    /**
     * A span of progress from pcFrom to pcTo, filled with colour1 at the top and colour2 at the
     * bottom; equal colours give a solid fill. colourTrack and name are kept as the strings read
     * from JSON.
     */
    public class Range { float pcFrom, pcTo; int colour1, colour2; String colourTrack, name; }
    /**
     * One sample of the profile; drawing reads only pc for x and alt for y.
     */
    public class Node { float lat, lon, alt, dtf, pc; }
    /**
     * data holds Nodes in arrival order, and dataIndex holds each Node's pc as a Float at the same
     * index. grids holds the Float altitudes of the four horizontal lines, and teams is the list
     * used for tap lookup.
     */
    ArrayList data, dataIndex, grids = new ArrayList(), ranges, teams;
    /**
     * selectFrom and selectTo are the dragged span in progress units; when they are equal, no band
     * is drawn.
     */
    float dataMin, dataMax, pcFrom, pcTo, firstTouchX, selectFrom, selectTo,
            TOP_PAD, BOTTOM_PAD, LEFT_PAD, COLLAPSED_HEIGHT, EXPANDED_HEIGHT;
    int VERT_AXIS_FADE;
    TextView backButton, nextButton, revertButton;
    /**
     * onDraw paints nothing until this is true.
     */
    Boolean loaded = false;
    /**
     * A weak reference, so the view does not keep its delegate alive; each use checks get() for
     * null.
     */
    WeakReference callback;
    public interface SuperlineDelegate {
        void superlineLoaded();
        void superlineDidSelectTeam(Team t);
    }

    public SuperlineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initUserInterface(Button back, Button next, Button revert) {
        setOnTouchListener(this);
        backButton = back;
        nextButton = next;
        revertButton = revert;
        backButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { nudgeLeft(); } });
        nextButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { nudgeRight(); } });
        revertButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { revert(); } });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (loaded) drawSuperline(canvas);
    }

    /**
     * Returning true below consumes ACTION_DOWN, so the MOVE and UP events of the same gesture
     * arrive here too.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
            firstTouchX = event.getX();
            selectFrom = selectTo = x2pc(event.getX());
        }
        if (event.getAction() == android.view.MotionEvent.ACTION_MOVE) {
            // The selection runs from the touch-down point, whichever way the finger has moved.
            selectFrom = x2pc(firstTouchX);
            selectTo = x2pc(event.getX());
            if (selectTo < selectFrom) { 
                float swap = selectTo;
                selectTo = selectFrom;
                selectFrom = swap;
            }
            refresh();
        }
        if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
            // Example: a 30 px drag zooms, a 5 px drift does neither, and only an exactly unmoved
            // finger counts as a tap.
            if (Math.abs(firstTouchX-event.getX()) > 20) { // a drag zooms to the selection
                widgetChangeFocus(selectFrom, selectTo);
            } else if (firstTouchX == event.getX()) { // you tapped the track
                Team t = findNearestTeamAtPoint(event);
                if (t != null) {
                    Log.i("SuperlineView","ZOOM "+t.name);
                    if (callback != null && callback.get() != null)
                    ((SuperlineDelegate)callback.get()).superlineDidSelectTeam(t);
                }
            }
            // Clearing the span stops drawSuperline from drawing the selection band.
            selectFrom = selectTo = 0;
            refresh();
        }
        return true;
    }

    /**
     * Volley runs the request asynchronously and calls either listener on the main thread.
     */
    public void load(final String session, SuperlineDelegate caller) {
        callback = new WeakReference(caller);
        String url = String.format("https://tracker.example/JSON/%s/SuperLines", session);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, 
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // The order matters: preload and the index both need data, and
                        // widgetChangeFocus then resets to the whole course and hides the buttons.
                        data = parseNodes(response.getJSONArray("nodes"));
                        ranges = parseRanges(response.getJSONArray("ranges"));         
                        dataIndex = buildTimeIndex(data);
                        preload();
                        widgetChangeFocus(0, 1);
                        // The delegate is told about the load even when either list is empty and
                        // nothing will be drawn.
                        loaded = data.size() > 0 && ranges.size() > 0;
                        refresh();

                        if (callback != null && callback.get() != null) 
                            ((SuperlineDelegate)callback.get()).superlineLoaded();                
                    } catch (org.json.JSONException e) { 
                        e.printStackTrace();                                                
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network failure the error is only logged, and the delegate is never
                    // notified.
                    Log.e("SuperlineView", error.toString());
                }
            }
        );
        AtlasApplication.getRequestQueue().add(request);    
    }

    /**
     * Reads keys t, n, a, d and p into lat, lon, alt, dtf and pc, narrowing doubles to float; one
     * bad node throws and aborts the whole list.
     */
    ArrayList parseNodes(JSONArray nodes) throws org.json.JSONException {
        ArrayList nodeList = new ArrayList();
        for(int n = 0; n < nodes.length(); n++) {
            JSONObject node = nodes.getJSONObject(n);
            Node newNode = new Node();
            newNode.lat = (float)node.getDouble("t");
            newNode.lon = (float)node.getDouble("n");
            newNode.alt = (float)node.getDouble("a");
            newNode.dtf = (float)node.getDouble("d");
            newNode.pc = (float)node.getDouble("p");
            nodeList.add(newNode);
        }        
        return nodeList;    
    }
    
    /**
     * Keys a and b give the span, and c1 and c2 become colours at full alpha through IconFactory.
     */
    ArrayList parseRanges(JSONArray ranges) throws org.json.JSONException {
        ArrayList rangeList = new ArrayList();
        for(int r = 0; r < ranges.length(); r++) {
            JSONObject range = ranges.getJSONObject(r);
            Range newRange = new Range();
            newRange.pcFrom = (float)range.getDouble("a");
            newRange.pcTo = (float)range.getDouble("b");
            newRange.colour1 = IconFactory.colourFromHexAndAlpha(range.getString("c1"), 1.0);
            newRange.colour2 = IconFactory.colourFromHexAndAlpha(range.getString("c2"), 1.0);
            newRange.colourTrack = range.getString("ct");
            newRange.name = range.getString("name");
            rangeList.add(newRange);
        }
        return rangeList;    
    }
     
    /**
     * Sets the pixel layout constants, then finds the altitude extent that a2y scales against.
     */
    void preload() {
        TOP_PAD = 32;
        BOTTOM_PAD = 60;
        LEFT_PAD = 0;
        COLLAPSED_HEIGHT = 128;
        EXPANDED_HEIGHT = 256;
        VERT_AXIS_FADE = 80;
        
        // -Float.MAX_VALUE, not Float.MIN_VALUE (the smallest positive float), so courses below
        // zero get their true maximum.
        dataMin = Float.MAX_VALUE; dataMax = -Float.MAX_VALUE;
        for (Object o : data) {
            Node point = (Node)o;
            dataMin = Math.min(dataMin, point.alt);
            dataMax = Math.max(dataMax, point.alt);
        }    
        
        // Example: min 100 and max 1100 give an increment of 200, so the lines sit at 300, 500,
        // 700 and 900. A spread under 2.5 rounds to 0 and stacks all four lines at dataMin.
        float increment = Math.round((dataMax-dataMin)/5.0f);
        // Lines from an earlier load are dropped first.
        grids.clear();
        grids.add(dataMin+increment);
        grids.add(dataMin+(increment*2));
        grids.add(dataMin+(increment*3));
        grids.add(dataMin+(increment*4));
    }
    
    /**
     * Builds a list parallel to data, so an index found here by binary search also indexes data.
     */
    ArrayList buildTimeIndex(ArrayList data) {
        ArrayList index = new ArrayList();
        for (Object o : data) {
            Node point = (Node)o;
            index.add(point.pc);
        }
        return index;
    }
    
    void refresh() {
        invalidate();
    }

    /**
     * The exact comparisons work because revert and the clamps in the nudges produce exactly 0 and
     * 1. Back is hidden at the start, next at the end, and revert whenever the whole course is
     * shown.
     */
    void widgetChangeFocus(float newPcFrom, float newPcTo) {
        pcFrom = newPcFrom;
        pcTo = newPcTo;
        backButton.setVisibility(pcFrom == 0 ? View.INVISIBLE : View.VISIBLE);
        nextButton.setVisibility(pcTo == 1 ? View.INVISIBLE : View.VISIBLE);
        revertButton.setVisibility(pcFrom == 0 && pcTo == 1 ? View.INVISIBLE : View.VISIBLE);
        refresh();
    }
    
    /**
     * Shifts by a quarter of the window width. Example: 0.2..0.6 moves to 0.3..0.7, while 0.8..1.0
     * becomes 0.85..1.0, because the end clamps at 1 and the window shrinks.
     */
    void nudgeRight() {    
        float newDiff = ((pcTo-pcFrom)/4);
        widgetChangeFocus(Math.min(pcFrom+newDiff, 0.95f), Math.min(pcTo+newDiff, 1.0f));
    }
    
    /**
     * Mirrors nudgeRight; the end is kept at least 0.05.
     */
    void nudgeLeft() {    
        float newDiff = ((pcTo-pcFrom)/4);
        widgetChangeFocus(Math.max(pcFrom-newDiff, 0.0f), Math.max(pcTo-newDiff, 0.05f));
    }
        
    void revert() {    
        widgetChangeFocus(0.0f, 1.0f);
    }
    
    /**
     * Example: width 1000 with window 0.2..0.6 maps pc 0.4 to x 500; progress outside the window
     * lands off-screen.
     */
    float pc2x(float pc) {
        return LEFT_PAD + ((getWidth()-LEFT_PAD)*((pc-pcFrom)/(pcTo-pcFrom)));
    }

    /**
     * The touch x is clamped to the view width, so a drag past either edge stays inside the
     * window; with LEFT_PAD at 0 this is the inverse of pc2x.
     */
    float x2pc(float x) {
        return pcFrom + (Math.min(Math.max(0, x/getWidth()), 1)*(pcTo-pcFrom));
    }
    
    /**
     * Screen y grows downward. Example with height 256: dataMin maps to 226 and dataMax to 2.
     */
    float a2y(float altitude) {    
        return getHeight()-((altitude-dataMin)/(dataMax-dataMin)*(getHeight()-TOP_PAD)+(BOTTOM_PAD/2f));
    }

    Node positionForPercent(Float progress) {
        // binarySearch returns (-(insertion point) - 1) when the value is absent, so that gives
        // the insertion point, the first node whose pc exceeds the progress; an exact hit returns
        // its own index. The lookup relies on dataIndex being in ascending pc order, as the nodes
        // arrive.
        int indexOf = Collections.binarySearch(dataIndex, progress);
        if (indexOf < 0) indexOf = -indexOf - 1;
        // Progress beyond the last node's pc gives the last node, and progress before the first
        // gives the first.
        indexOf = Math.max(0, Math.min(indexOf, data.size()-1));
        return (Node)data.get(indexOf);
    }

    /**
     * Accepts only teams within 10 px horizontally and keeps the closest one; on a tie the earlier
     * team stays, and null is returned when none is close enough.
     */
    Team findNearestTeamAtPoint(MotionEvent event) {
        Team nearestTeam = null;
        float nearestTeamDistance = Float.MAX_VALUE;
        for (Object obj : teams) {
            Team t = (Team)obj;
            if (t.currentPosition != null) { 
                float progress = t.currentPosition.progress;
                float diff = Math.abs(pc2x(progress)-event.getX());
                if (diff < 10 && diff < nearestTeamDistance) {
                    nearestTeamDistance = diff;
                    nearestTeam = t;
                }
            }    
        }       
        return nearestTeam;
    }
        
    void drawSuperline(Canvas canvas) {       
        canvas.save();
        Path p = new Path();
        // A 10 px radius on every corner; everything drawn below stays inside this shape until the
        // matching restore.
        p.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), new float[] { 10, 10, 10, 10, 10, 10, 10, 10 }, Path.Direction.CW);
        canvas.clipPath(p);
        
        canvas.drawColor(Color.DKGRAY);
        
        if (data.size() > 0) {   
        
            canvas.save();
            p = new Path();
            // The path starts at the bottom-left, runs through every node and drops to the bottom
            // under the last one, so its enclosed area under the profile becomes the clip for the
            // range fills.
            p.moveTo(0, getHeight());
            float lastX = 0.0f;
            for (Object o : data) {
                Node node = (Node)o;
                lastX = (pc2x(node.pc));
                p.lineTo(lastX, a2y(node.alt));
            }
            p.lineTo(lastX, getHeight());
            canvas.clipPath(p);
            
            for (Object obj : ranges) {
                Range range = (Range)obj;       
                int left = (int)pc2x(range.pcFrom);
                // The left edge truncates while the right edge rounds, so ranges sharing a
                // boundary overlap by up to a pixel instead of leaving a gap.
                int right = (int)(pc2x(range.pcTo) + 0.5f);
                Rect rect = new Rect(left, 0, right, getHeight());
                Paint paint = new Paint(); 
                paint.setAntiAlias(true);
                paint.setDither(true);
                if (range.colour1 == range.colour2) {
                    paint.setColor(range.colour1);
                } else {
                    // The gradient runs vertically over the full view height, whatever the width
                    // of the range.
                    paint.setShader(new LinearGradient(0, 0, 0, getHeight(), 
                        new int[] { range.colour1, range.colour2 }, null, Shader.TileMode.CLAMP));
                }
                canvas.drawRect(rect, paint);
            }
            // Drops the profile clip, so grids, labels and markers draw over the whole rounded
            // area.
            canvas.restore();
            
            Paint colOutline = new Paint();
            colOutline.setColor(Color.LTGRAY);
            colOutline.setStrokeWidth(1.0f);    
            for (Object o : grids) {
                Float fl = (Float)o;
                // The lines run from course start to course end, which can pass the view edges
                // when zoomed.
                canvas.drawLine(pc2x(0), (int)a2y(fl), pc2x(1), (int)a2y(fl), colOutline);
            }   
        
            // The vertical lines mark tenths of the whole course rather than of the window, so
            // zooming pushes some of them off-screen.
            for (float i = 0.1f; i < 1.0f; i += 0.1) 
                canvas.drawLine(pc2x(i), 0, pc2x(i), getHeight(), colOutline);
    
            // A white fade over the left strip, behind the altitude labels, keeps the labels
            // readable over the fill.
            Rect b = new Rect(0, 0, VERT_AXIS_FADE, getHeight());
            Paint opaquePaint = new Paint();
            opaquePaint.setAntiAlias(true);
            opaquePaint.setDither(true);
            opaquePaint.setShader(new LinearGradient(0, 0, VERT_AXIS_FADE, 0, 
                new int[] { Color.argb(200, 255, 255, 255), Color.argb(77, 255, 255, 255) }, null, Shader.TileMode.CLAMP));
            canvas.drawRect(b, opaquePaint);    

            Paint colHeight = new Paint();
            colHeight.setColor(Color.DKGRAY);
            colHeight.setTextSize(32);
            colHeight.setAntiAlias(true);
            Rect textRect = new Rect();
            
            for (Object o : grids) {
                float fl = (Float)o;
                String heightText = ""+(int)fl;
                colHeight.getTextBounds(heightText, 0, heightText.length(), textRect);
                // Centres the truncated altitude text vertically on its grid line, using the
                // measured text height.
                canvas.drawText(heightText, 8, a2y(fl)+(textRect.height()/2),  colHeight);
            }
    
            for (float i = 0.1f; i < 1.0f; i += 0.1) {
                float x = pc2x(i);
                // Rounding hides the float error that builds up from adding 0.1 repeatedly, so the
                // labels read 10%, 20% and so on.
                String label = Math.round(i*100.0f) + "%";
                colHeight.getTextBounds(label, 0, label.length(), textRect);
                canvas.drawText(label, x-(textRect.width()/2), getHeight()-8, colHeight);
            }
            
            Paint paintTeams = new Paint();
            // Markers come from the session's team list, and their 10 px radius equals the tap
            // distance accepted by findNearestTeamAtPoint.
            for (Team t : ybRaceSession.getSession().teams) {
                if (t.currentPosition != null) {
                    paintTeams.setColor(IconFactory.colourFromHexAndAlpha(t.colour, 1.0));      
                    float progress = t.currentPosition.progress;
                    // The dot's height comes from the node found at or just after the team's
                    // progress.
                    Node currentPos = positionForPercent(progress);
                    canvas.drawCircle(pc2x(progress), a2y(currentPos.alt), 10, paintTeams);
                }
            }

            // A translucent band is drawn only while a drag is in progress.
            if (selectFrom != selectTo) {
                paintTeams.setColor(Color.argb(128, 128, 26, 13));
                canvas.drawRect(new Rect((int)pc2x(selectFrom), 0, (int)pc2x(selectTo), getHeight()), paintTeams); 
            }

        }        
        // Pairs with the save at the top, removing the rounded clip.
        canvas.restore();        
    }
    
    /**
     * Stores the teams used by tap lookup, then redraws.
     */
    public void refresh(ArrayList teams) {
        this.teams = teams;
        refresh();
    }
    /**
     * Returns the list itself, which is null until a response has been parsed.
     */
    public List<Range> getRanges() { return ranges; }
    public List<Node> getNodes() { return data; }

    
    public void getTrack() {
        
        
    }
    
    
}
