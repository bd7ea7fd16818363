/*
 * Shows a race on a Google map, with markers for teams and single-point course shapes, tile
 * overlays for tracks, wind and other drawings, and a time scrubber that moves every boat to a
 * chosen moment. onCreateView binds the views and requests the map. onMapReady wires the listeners
 * and then either starts loading the race session or resumes one that is already alive. Session
 * and wind callbacks post their work to the UI thread, where initMarkers rebuilds markers,
 * setScrubberScope sets the time range and the zoom helpers move the camera. markerMap and timeNow
 * are shared by nearly every method. The track, wind and other overlays and their drawers only
 * exist after the first initMarkers call, so the scrubber and drawing paths rely on that call
 * having run.
 */
package com.evmelio.raceviewer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.common.base.Strings;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.evmelio.model.AtlasObject;
import com.evmelio.model.DefaultZoom;
import com.evmelio.model.GribManager;
import com.evmelio.model.Poi;
import com.evmelio.model.Position;
import com.evmelio.model.Shape;
import com.evmelio.model.Team;
import com.evmelio.model.TileProviders;
import com.evmelio.model.ybMapType;
import com.evmelio.model.ybRace;
import com.evmelio.model.ybRaceSession;
import com.evmelio.model.ybRaceSessionDelegate;
import com.evmelio.model.ybRaceViewerMode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Atlas2 extends Fragment implements OnMapReadyCallback, ybRaceSessionDelegate, GribManager.GribManagerDelegate, SuperlineView.SuperlineDelegate {
    /**
     * Padding in pixels passed to newLatLngBounds by showAll, showLeaders and showCourse, so that
     * markers on the edge of the bounds are not drawn against the screen border.
     */
    private static final Integer MAP_PADDING = 64;

    /**
     * Null until the first onMapReady. Later map callbacks see it set and skip the listener setup.
     */
    GoogleMap map;
    /**
     * Assigned in onInitialLoad. Whether it is null decides between a fresh load and a resume in
     * ensureState and onResume.
     */
    ybRaceSession session = null;

    FrameLayout mapPlaceholder;

    SeekBar scrubber;
    RelativeLayout scrubberContainer;
    LinearLayout toolbox;

    ImageButton actionZoomLeaders;
    ImageButton actionRelatedRaces;

    ImageButton actionZoomAll;
    ImageButton actionZoomCourse;
    ImageButton actionWhereIam;

    ImageButton actionMapType;
    ImageButton actionToggleCourse;
    ImageButton actionToggleTracks;
    ImageButton actionToggleWind;

    Dialog loadingDialog;
    TextView status;
    SuperlineView superline;


    /**
     * The team whose callout is open and whose history is drawn as selectedTrack. The map click
     * listener and initMarkers clear it, the latter once the team drops out of scope.
     */
    Team selectedTeam;
    Polyline selectedTrack;

    WindIndicator windIndicator;

    /**
     * Wind state. wasShowingWind holds the value from before a scrubber drag so that wind can be
     * reloaded when the drag ends.
     */
    Boolean isShowingWind = false;
    Boolean isShowingCourse = true;
    Boolean wasShowingWind = false;
    Boolean allowScrubbing = false;
    /**
     * Set by manualRefresh and cleared in raceDidUpdate, so only one manual update runs at a time.
     */
    Boolean isManualRefresh = false;
    Boolean isShowingWhereIam = false;

    /**
     * Keys are Team or Shape objects and values are their Marker. The click and callout handlers
     * use inverse() to go from a tapped marker back to its object. The map is raw, so every read
     * needs a cast.
     */
    BiMap markerMap = HashBiMap.create(); // all our markers

    /**
     * Labels for the map type picker, indexed by the session's map types. A type with no entry
     * here gives a null label.
     */
    static final ImmutableMap<ybMapType, String> mapTypeLabel = new ImmutableMap.Builder<ybMapType, String>()
            .put(ybMapType.GOOGLE_ROADMAP, "Road Map")
            .put(ybMapType.GOOGLE_SATELLITE, "Satellite")
            .put(ybMapType.GOOGLE_HYBRID, "Hybrid")
            .put(ybMapType.GOOGLE_TERRAIN, "Terrain")
            .put(ybMapType.LEAFLET_NORMAL, "Road Map")
            .put(ybMapType.LEAFLET_GREYSCALE, "Greyscale")
            .put(ybMapType.LEAFLET_SATELLITE, "Satellite")
            .put(ybMapType.LEAFLET_TOPOGRAPHIC, "Topographic")
            .build();

    /**
     * tileOverlay holds base tiles for the non-Google map types. The other three sit at z-index
     * 10, 20 and 30, so tracks draw below wind, and wind below the other drawings.
     */
    TileOverlay tileOverlay;
    TileOverlay trackOverlay;
    TileOverlay windOverlay;
    TileOverlay otherOverlay;

    TrackDrawer trackDrawer;
    WindDrawer windDrawer;
    OtherDrawer otherDrawer;

    /**
     * Scrubbed time in epoch seconds. For example, start 1,000,000 and scrubber progress 3,600
     * give 1,003,600. Wind loads multiply it by 1000 to get milliseconds.
     */
    int timeNow;
    /**
     * initialLoad is cleared once the advert has been shown, so the advert appears at most once
     * per fragment instance. The two mustShow flags are consumed by prerequisites.
     */
    Boolean initialLoad = true;
    Boolean mustShowRelatedRaces = false;
    Boolean mustShowAdvert = false;

    GribManager gribManager;

    public Atlas2() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("Atlas2", "onCreateView");

        // attachToRoot is false because the fragment hands back the view and its container
        // attaches it.
        View view = inflater.inflate(R.layout.atlas2, container, false);

        mapPlaceholder = view.findViewById(R.id.mapPlaceholder);

        scrubber = view.findViewById(R.id.Scrubber);
        scrubberContainer = view.findViewById(R.id.ScrubberContainer);
        status = view.findViewById(R.id.Status);
        toolbox = view.findViewById(R.id.toolbox);

        actionZoomLeaders = view.findViewById(R.id.zoomLeaders);
        actionZoomAll = view.findViewById(R.id.zoomAll);
        actionZoomCourse = view.findViewById(R.id.zoomCourse);
        actionMapType = view.findViewById(R.id.toggleMapType);
        actionToggleCourse = view.findViewById(R.id.toggleCourse);
        actionToggleTracks = view.findViewById(R.id.toggleTracks);
        actionToggleWind = view.findViewById(R.id.toggleWind);
        actionRelatedRaces = view.findViewById(R.id.relatedRaces);
        actionWhereIam = view.findViewById(R.id.toggleWhereIam);

        superline = view.findViewById(R.id.superlineView);
        Button nudgeLeft = view.findViewById(R.id.nudgeLeft);
        Button nudgeRight = view.findViewById(R.id.nudgeRight);
        Button reset = view.findViewById(R.id.reset);
        // The nudge and reset buttons are owned by the superline view from here on.
        superline.initUserInterface(nudgeLeft, nudgeRight, reset);

        windIndicator = view.findViewById(R.id.windIndicator);

        // Called last because onMapReady runs attachUi, which needs every view field above to be
        // bound.
        ensureMapsReady();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a session that already exists is refreshed here. The first load goes through
        // onMapReady and ensureState. The cast requires the host activity to be an
        // AtlasContainer2.
        if (session != null) {
            initMarkers(false);
            ((AtlasContainer2)getActivity()).setupButtonsForTab("MAP");
            // Re-runs prerequisites so that an advert or related-races sheet still pending after
            // returning from another activity is shown.
            prerequisites();
        }
    }

    /**
     * Puts a SupportMapFragment into mapPlaceholder and asks it for the map, which arrives in
     * onMapReady.
     */
    private void ensureMapsReady() {
        FragmentManager fm = getChildFragmentManager();

        // reuse an existing map fragment if there is one
        SupportMapFragment mapFragment = (SupportMapFragment)fm.findFragmentByTag("mapFragment");

        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();

            FragmentTransaction tx = fm.beginTransaction();
            tx.replace(R.id.mapPlaceholder, mapFragment, "mapFragment");
            tx.commit();

            // Forces the commit to apply now rather than later, so the fragment is attached before
            // getMapAsync is called on it.
            fm.executePendingTransactions();
        }

        mapFragment.getMapAsync(this); // google maps
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {

        Log.i("Atlas2", "onMapReady");

        // Listeners and UI settings are only applied to the first map delivered.
        if (map == null) {
            map = googleMap;
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setRotateGesturesEnabled(false);
            map.getUiSettings().setMapToolbarEnabled(false);
            map.getUiSettings().setCompassEnabled(false);
            map.getUiSettings().setTiltGesturesEnabled(false);

            // map event handlers
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Teams get selected and single-point shapes get focused. Markers with no
                    // entry in markerMap are ignored.
                    AtlasObject obj = (AtlasObject)markerMap.inverse().get(marker);
                    if (obj != null) {
                        if (obj instanceof Team) {
                            Team team = (Team)obj;
                            selectOrUpdateTeam(team, false);
                        }
                        if (obj instanceof Shape) {
                            Shape shape = (Shape)obj;
                            focusOnShape(shape, false);
                        }
                    }
                    return true; // signify that we've done what we need to do
                }
            });

            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // Tapping empty map drops the selection and removes the highlighted track.
                    deSelectTeam();
                }
            });

            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    showDefaultText(); // map has loaded, waiting for other stuff to kick in now
                }
            });

            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    // Tapping a team's callout opens TeamDetails with the team id as an extra,
                    // then clears the selection. Shape callouts do nothing.
                    AtlasObject obj = (AtlasObject)markerMap.inverse().get(marker);
                    if (obj != null) {
                        if (obj instanceof Team) {
                            Team team = (Team)obj;
                            Intent intent = new Intent(getActivity(), TeamDetails.class);
                            intent.putExtra("TEAM_OBJECT_EXTRA", team.teamId);
                            getActivity().startActivity(intent);
                            deSelectTeam();
                        }
                    }
                }
            });

            // this provides a callout linked to the pin - we get to decide what's in it
            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    return null; // use default frame
                }

                // Returns the captain for adventure, generic and offshore yacht modes and the
                // owner for ocean rowing. An empty value or any other mode gives null.
                private String textForCallout(Team team) {

                    ybRaceViewerMode mode = session.viewerMode;

                    if (mode == ybRaceViewerMode.VM_ADVENTURE || mode == ybRaceViewerMode.VM_GENERIC || mode == ybRaceViewerMode.VM_YACHT_OFFSHORE) {
                        if (!Strings.isNullOrEmpty(team.captain)) {
                            return team.captain;
                        }
                    } else if (mode == ybRaceViewerMode.VM_ROWING_OCEAN) {
                        if (!Strings.isNullOrEmpty(team.owner)) {
                            return team.owner;
                        }
                    }
                    return null; // this ends up hiding the text element
                }

                @Override
                public View getInfoContents(Marker marker) {

                    // A fresh view is inflated for every callout, with no parent, since the map
                    // renders it itself.
                    View view = getActivity().getLayoutInflater().inflate(R.layout.atlas_popup, null);

                    AtlasObject obj = (AtlasObject)markerMap.inverse().get(marker);

                    if (obj != null) {

                        ImageView avatar = view.findViewById(R.id.Flag);
                        TextView title = view.findViewById(R.id.Name);
                        TextView desc = view.findViewById(R.id.Status);

                        if (obj instanceof Team) {
                            Team team = (Team)obj;
                            // The flag drawable is looked up by name, for example flag "GB" gives
                            // "f_gb". Locale.UK keeps the lowercasing the same whatever the device
                            // locale.
                            avatar.setImageResource(getResources().getIdentifier("f_" + team.flag.toLowerCase(Locale.UK), "drawable", getActivity().getPackageName()));
                            title.setText(team.name);

                            String text = textForCallout(team);
                            if (text != null) {
                                desc.setText(text);
                                desc.setVisibility(View.VISIBLE);
                            } else {
                                desc.setVisibility(View.GONE);
                            }
                        } else if (obj instanceof Shape) {
                            // Shape callouts show only the name. The flag and status line are
                            // hidden.
                            Shape shape = (Shape) obj;
                            title.setText(shape.name);
                            desc.setVisibility(View.GONE);
                            avatar.setVisibility(View.GONE);
                        }
                    }

                    return view;
                }
            });
        }

        // Run on every onMapReady, even when the map was already set, so the button listeners are
        // bound again and the session state is re-applied.
        attachUi();

        ensureState();
    }


    /**
     * Binds the toolbar buttons and scrubber. Most buttons flash a short label and then act. The
     * tracks toggle flips showTracksDefault on the session, which drawMarkers reads back.
     */
    public void attachUi() {
        Log.i("Atlas2", "attachUi");

        actionZoomLeaders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flashMessage("Zoom to Leaders");
                showLeaders();
            }
        });

        actionZoomAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flashMessage("Zoom to All");
                showAll();
            }
        });

        actionZoomCourse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flashMessage("Zoom to Race Area");
                showCourse();
            }
        });

        actionMapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showToggleMapType();
            }
        });

        actionToggleCourse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flashMessage("Show/Hide Course");
                isShowingCourse = !isShowingCourse;
                toggleCourse(isShowingCourse);
            }
        });

        actionToggleTracks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flashMessage("Show/Hide Tracks");
                ybRaceSession.getSession().showTracksDefault = !ybRaceSession.getSession().showTracksDefault;
                toggleTracks(ybRaceSession.getSession().showTracksDefault);
            }
        });

        actionToggleWind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flashMessage("Show/Hide Wind");
                isShowingWind = !isShowingWind;
                toggleWind(isShowingWind);
            }
        });

        actionRelatedRaces.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRelatedRacesSheet();
            }
        });

        actionWhereIam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flashMessage("Show/Hide My Location");
                isShowingWhereIam = !isShowingWhereIam;
                toggleWhereIam(isShowingWhereIam);
            }
        });

        scrubber.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress counts seconds since session.start. For example, progress 600 means
                // start + 600. Programmatic changes made by setScrubberScope arrive here too.
                timeNow = session.start + progress;
                // persist false hides the track overlay while the position changes, and the
                // overlay comes back on release.
                drawMarkers(false, timeNow);

                if (superline != null) {
                    superline.refresh(ybRaceSession.getSession().teams);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Wind is switched off for the drag and remembered in wasShowingWind. The track
                // and wind overlays are hidden and their tile caches dropped, so old tiles do not
                // show over moving markers.
                wasShowingWind = isShowingWind;
                isShowingWind = false;
                trackOverlay.setVisible(false);
                trackOverlay.clearTileCache();
                if (windOverlay.isVisible()) {
                    windOverlay.setVisible(false);
                    windOverlay.clearTileCache();
                }

                unhighlightTrack();

                // Closes the selected team's callout so that it does not float at a stale position
                // during the drag.
                if (selectedTeam != null) {
                    Marker selectedMarker = (Marker) markerMap.get(selectedTeam);
                    if (selectedMarker != null) {
                        selectedMarker.hideInfoWindow();
                    }
                }

                collapseToolbox();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The toolbox comes back and the date status clears after a second.
                expandToolbox();
                hideStatusAfterDelay();

                // rebuild the markers when you let go of the scrubber
                drawMarkers(true, timeNow);
                // Re-centres on the selected team at its new position and redraws its highlighted
                // track up to timeNow.
                selectOrUpdateTeam(selectedTeam, false);

                // Wind is reloaded only if it was on before the drag, at the time where the thumb
                // was released.
                if (wasShowingWind) {
                    isShowingWind = true;
                    updateWindAt(timeNow * 1000L);
                }
            }
        });

        // Tints the progress bar and thumb red.
        scrubber.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN); // Progress
        scrubber.getThumb().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Clears the status line one second after the scrubber is released, so the "Positions at" date
     * stays readable briefly. The Handler posts to the thread that creates it, here the UI thread.
     */
    private void hideStatusAfterDelay() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                showMessage("");
            }
        }, 1000);
    }

    /**
     * The container and the toolbox collapse while scrubbing. showMessage(null) hides the status
     * text.
     */
    private void collapseToolbox() {
        ((AtlasContainer2)getActivity()).collapse();
        toolbox.setVisibility(View.GONE);
        showMessage(null);
    }

    private void expandToolbox() {
        ((AtlasContainer2)getActivity()).expand();
        toolbox.setVisibility(View.VISIBLE);
        showMessage(null);
    }

    /**
     * A null session means nothing has loaded yet. Otherwise the fragment is returning to a live
     * session.
     */
    private void ensureState() {

        if (session == null) {
            onInitialLoad();
        } else {
            resumeState();
        }
    }

    private void onInitialLoad() {
        // no session yet, so begin the loading process

        scrubberContainer.setVisibility(View.INVISIBLE);
        // The delegate is set before connect so that every load callback reaches this fragment.
        session = ybRaceSession.getSession();
        session.setDelegate(this);

        // Screen density is passed to the session before connecting, alongside the cache
        // directory.
        float dp = getResources().getDisplayMetrics().density;
        session.screenDensity = dp;

        session.connect(getActivity().getCacheDir());
        showLoading();
    }

    /**
     * Keeps the current timeNow rather than jumping to live, and puts the race title back.
     */
    private void resumeState() {
        // the session is already alive, so bring the view back to
        // whatever point in time we're at in the scrubber
        setScrubberScope(false);
        showDefaultText();
    }

    /**
     * Builds the blocking loading dialog. It cannot be dismissed by back or an outside tap. Its
     * cancel button is the only way out, and it closes the session and finishes the activity.
     */
    private void showLoading() {
        loadingDialog = new Dialog(getActivity());
        loadingDialog.setCancelable(false);
        loadingDialog.setTitle("Loading race data");
        loadingDialog.setContentView(R.layout.dialog_loading);
        Button button = loadingDialog.findViewById(R.id.CancelButton);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                hideLoading();
                close();
            }
        });

        loadingDialog.show();
    }

    /**
     * Nulling the field makes repeated calls harmless. Both the cancel button and the load
     * callbacks call this.
     */
    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Shows a label for half a second, then hides the status line.
     */
    private void flashMessage(final String title) {
        showMessage(title);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                showMessage(null);
            }
        }, 500);
    }

    /**
     * A null or empty message hides the status view entirely instead of showing a blank bar.
     */
    private void showMessage(String message) {
        if (!Strings.isNullOrEmpty(message)) {
            status.setText(message);
            status.setVisibility(View.VISIBLE);
        } else {
            status.setText("");
            status.setVisibility(View.GONE);
        }
    }

    private void showRefreshing() {
        // we set a refreshing message
        showMessage("Loading data...");
    }

    private void hideRefreshing() {
        // we're good - set back to show the race's title
        showMessage(session.title);
    }


    /**
     * Selecting a different team first drops the old selection and its track. animate true centres
     * and zooms to level 10. False only pans and keeps the zoom. The team becomes selected only if
     * it has a marker and a current position.
     */
    public void selectOrUpdateTeam(Team team, Boolean animate) {
        if ((selectedTeam != null) && (!team.equals(selectedTeam))) {
            deSelectTeam();
        }

        Marker selectedMarker = (Marker)markerMap.get(team);

        if ((selectedMarker != null) && (team.currentPosition != null)) {

            CameraUpdate camera;
            if (animate) {
                camera = CameraUpdateFactory.newLatLngZoom(team.currentPosition.position, 10);
            } else {
                camera = CameraUpdateFactory.newLatLng(team.currentPosition.position);
            }
            map.animateCamera(camera);

            selectedTeam = team;
            selectedMarker.showInfoWindow();
            highlightTrack();
        }
    }

    public void deSelectTeam() {
        selectedTeam = null;
        unhighlightTrack();
    }

    /**
     * Draws the selected team's path from its first position up to and including the index for
     * timeNow. For example, index 4 takes subList(0, 5), which is five points. An index below 1
     * draws nothing, because a line needs at least two points.
     */
    public void highlightTrack() {
        if (selectedTeam != null) {
            int indexNow = selectedTeam.getIndexForTime(timeNow);

            if (indexNow >= 1) {
                if (selectedTeam.Positions.size() > 1) {

                    // Lists.transform gives a lazy view, so the LatLng conversion happens as the
                    // polyline reads the points.
                    List<Position> segment = selectedTeam.Positions.subList(0, indexNow + 1);

                    List<LatLng> points = Lists.transform(segment, Position.toLatLng);

                    if (selectedTrack == null) {
                        // The team colour is stored without a leading hash, so "FF0000" is parsed
                        // as "#FF0000".
                        int trackColour = Color.parseColor("#" + selectedTeam.colour);

                        // z-index 1000 keeps the highlight above the tile overlays and the
                        // markers.
                        PolylineOptions polylineOptions = new PolylineOptions()
                                .color(trackColour)
                                .width(6)
                                .zIndex(1000)
                                .addAll(points);

                        selectedTrack = map.addPolyline(polylineOptions);
                    } else {
                        selectedTrack.setPoints(points);
                    }
                }
            }
        }
    }

    public void unhighlightTrack() {
        if (selectedTrack != null) {
            selectedTrack.remove();
            selectedTrack = null;
        }
    }

    /**
     * Only single-point shapes have markers, so other shapes are ignored. The camera jumps with
     * moveCamera here, while team selection animates.
     */
    public void focusOnShape(Shape shape, Boolean animate) {
        Marker selectedMarker = (Marker)markerMap.get(shape);
        if ((selectedMarker != null) && (shape.points.size() == 1)) {
            LatLng centre = shape.points.get(0);
            CameraUpdate camera;

            if (animate) {
                camera = CameraUpdateFactory.newLatLngZoom(centre, 10);
            } else {
                camera = CameraUpdateFactory.newLatLng(centre);
            }
            map.moveCamera(camera);

            selectedMarker.showInfoWindow();
        }
    }


    /**
     * Takes milliseconds. The GribManager is created once with this fragment as its delegate, and
     * the result comes back through gribDidLoad or gribDidError. The status shows "Refreshing wind
     * data" until one of them restores the title.
     */
    private void updateWindAt(long epochMillis) {
        showRefreshing();
        isShowingWind = true;
        showMessage("Refreshing wind data");

        if (gribManager == null) {
            gribManager = new GribManager();
            gribManager.setDelegate(this);
        }

        gribManager.loadAt(epochMillis);
    }

    /**
     * Moves every team marker to its position at pointInTime, given in epoch seconds. The track
     * overlay is shown only when persist is true and tracks are enabled in the session.
     */
    public void drawMarkers(Boolean persist, int pointInTime) {
        showMessage("Positions at " + session.getDateFromEpoch(pointInTime, true));
        if (!session.showTracksDefault) {
            persist = false;
        }

        Iterator it = markerMap.entrySet().iterator();

        while (it.hasNext()) {
            // careful here - some of the entries in this map might be Shapes, not Team objects
            Map.Entry<Object, Object> pair = (Map.Entry)it.next();
            if (pair.getKey() instanceof Team) {
                Team team = (Team)pair.getKey();
                Marker marker = (Marker)pair.getValue();

                if (team.Positions.size() > 0) {

                    int indexNow = team.getIndexForTime(pointInTime);

                    // An index below 1, or a team with a single position, falls back to index 0.
                    // That keeps the Positions.get(indexNow - 1) reads below in range.
                    if (indexNow < 1) {
                        indexNow = 0;
                    } else {
                        if (team.Positions.size() <= 1) {
                            indexNow = 0;
                        }
                    }

                    // For example, with five positions and index 3, the current position becomes
                    // Positions[3] and the previous one Positions[2]. The heading is the bearing
                    // from 2 to 3. Generic icons get rotation 0.
                    if (indexNow >= 1) {
                        team.currentPosition = team.Positions.get(indexNow);
                        team.currentTime = team.Time.get(indexNow);

                        team.previousPosition = team.Positions.get(indexNow - 1);
                        team.previousTime = team.Time.get(indexNow - 1);

                        if (!team.iconType.contains("GENERIC")) {
                            // normal icon -- rotate it to the heading
                            updateMarker(marker, team, team.Positions.get(indexNow), AtlasUtils.getBearingBetweenPoints(team.previousPosition, team.currentPosition));
                        } else {
                            // we have the generic icon
                            updateMarker(marker, team, team.Positions.get(indexNow));
                        }
                    } else {

                        // just show the boat on the starting line until it is time to move
                        updateMarker(marker, team, team.Positions.get(0));
                    }

                    // Lappable teams get their icon redrawn when the lap at this position differs
                    // from the one last drawn.
                    if (team.isLappable()) {
                        updateMarkerLaps(marker, team, team.Positions.get(indexNow));
                    }
                }
            }
        }

        trackDrawer.setPointInTime(pointInTime);

        // Visibility is only set when it changes.
        if (trackOverlay.isVisible() != persist) {
            trackOverlay.setVisible(persist);
        }
    }

    /**
     * Rebuilds every marker from scratch for the teams in scope and the single-point shapes, then
     * places the boats at timeNow. The first call also creates the three drawing overlays.
     * zoomOnLoad applies the race's default zoom afterwards.
     */
    private void initMarkers(Boolean zoomOnLoad) {
        Log.i("Atlas2", "initMarkers " + zoomOnLoad);

        session.setTeamsInScope();

        // if the selected team is no longer in scope, drop the selection
        if ((selectedTeam != null) && (!session.teams.contains(selectedTeam))) {
            deSelectTeam();
        }

        // trash any markers we might already have created
        for(Object marker : markerMap.values()) {
            ((Marker)marker).remove();
        }
        markerMap.clear();

        // draw all course markers
        for (Shape shape : session.shapes) {
            if (shape.points.size() == 1) { // we only deal with markers here, no lines, no polygons
                createMarkerForShape(shape);
            }
        }

        // draw all boats
        for (Team team : session.teams) {
            // A team with no current position takes its last fix and the one before it, as long as
            // there are at least two positions and two times.
            if (team.currentPosition == null) {
                // default to the latest known position

                if (team.Positions.size() > 1) {
                    if (team.Time.size() > 1) {
                        team.currentPosition = team.Positions.get(team.Positions.size() - 1);
                        team.currentTime = team.Time.get(team.Time.size() - 1);

                        team.previousPosition = team.Positions.get(team.Positions.size() - 2);
                        team.previousTime = team.Time.get(team.Time.size() - 2);
                    }
                }
            }

            Marker marker = createMarkerForTeam(team);

            if (team.Positions.size() > 1) {
                // The index is raised to at least 1 so a previous point always exists for the
                // heading. For example, if timeNow is before the second fix, the marker sits at
                // Positions[1], facing from Positions[0]. Teams with one position or none stay
                // where createMarkerForTeam put them.
                int indexNow = Math.max(team.getIndexForTime(timeNow), 1);
                int indexPrev = Math.max(indexNow - 1, 0);
                if (!team.iconType.contains("GENERIC")) {
                    // normal icon -- rotate it to the heading
                    updateMarker(marker, team, team.Positions.get(indexNow), AtlasUtils.getBearingBetweenPoints(team.Positions.get(indexPrev), team.Positions.get(indexNow)));
                } else {
                    // we have the generic icon
                    updateMarker(marker, team, team.Positions.get(indexNow));
                }
            }
        }

        // The rebuilt marker is a new object, so the selected team's callout is opened again on
        // it.
        if (selectedTeam != null) {
            Marker selectedMarker = (Marker)markerMap.get(selectedTeam);
            if (selectedMarker != null) {
                selectedMarker.showInfoWindow();
            }
        }

        // The drawers get the screen density, and each overlay's z-index sets the stacking order
        // of tracks, wind and other drawings.
        if (trackOverlay == null) {
            float dp = getResources().getDisplayMetrics().density;

            trackDrawer = new TrackDrawer(dp);
            trackOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(trackDrawer).zIndex(10));

            windDrawer = new WindDrawer(dp);
            windOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(windDrawer).zIndex(20));

            otherDrawer = new OtherDrawer(dp);
            otherOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(otherDrawer).zIndex(30));

        } else {
            // Later calls drop the cached track tiles and set visibility from showTracksDefault,
            // hiding the overlay first.
            trackOverlay.clearTileCache();
            trackOverlay.setVisible(false);
            trackOverlay.setVisible(session.showTracksDefault);
        }

        if (zoomOnLoad) {
            showDefaultZoomForRace();
        }
    }

    /**
     * Lists the session's map types in order, so a tapped index maps straight back to
     * session.mapTypes. After the change, the markers are rebuilt without zooming.
     */
    public void showToggleMapType() {

        final ybRaceSession session = ybRaceSession.getSession();

        final CharSequence[] items = new CharSequence[session.mapTypes.size()];
        int idx = 0;

        for(ybMapType each : session.mapTypes) {
            String label = mapTypeLabel.get(each);
            items[idx++] = label;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Change Map Type")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        session.changeMapType(session.mapTypes.get(item));

                        // we now need to re-load the markers
                        initMarkers(false);
                    }
                });

        builder.create();
        builder.show();
    }

    /**
     * Fits the camera around every team with a current position. When there is none the camera
     * stays put, since building bounds from an empty builder throws IllegalStateException.
     */
    public void showAll() {
        Boolean somethingWorthShowing = false;
        LatLngBounds.Builder builder = LatLngBounds.builder();

        for (Team team : session.teams) {
            if (team.currentPosition != null) { // skip those who are out of scope as they'll have a null currentPosition
                builder.include(team.currentPosition.position);
                somethingWorthShowing = true;
            }
        }

        if (somethingWorthShowing) {
            LatLngBounds bounds = builder.build();
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, MAP_PADDING));
        }
    }

    /**
     * Fits the camera around the first three teams in Team.byDtf order.
     */
    public void showLeaders() {
        Boolean somethingWorthShowing = false;

        // Sorted by Team.byDtf; the first three are the leaders. Teams tied on that order all
        // stay in the list.
        List<Team> sortedTeams = Team.byDtf.sortedCopy(session.teams);

        LatLngBounds.Builder builder = LatLngBounds.builder();

        // Iterables.limit takes at most three teams. Any of them without a current position is
        // skipped and not replaced by the fourth, so fewer than three can be framed.
        for (Team team : Iterables.limit(sortedTeams, 3)) {
            if (team.currentPosition != null) { // skip those who are out of scope as they'll have a null currentPosition
                builder.include(team.currentPosition.position);
                somethingWorthShowing = true;
            }
        }

        if (somethingWorthShowing) {
            LatLngBounds bounds = builder.build();
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, MAP_PADDING));
        }
    }

    /**
     * Frames the race area. Explicit course bounds come first. Otherwise course points are used,
     * and shape points only when there are no course points. The camera stays put when no bounds
     * can be built.
     */
    public void showCourse() {

        LatLngBounds bounds = null;

        if (session.courseBounds) {
            // use the course bounds supplied with the race
            try {
                // The LatLngBounds constructor throws IllegalArgumentException when the south
                // latitude is above the north, and that case leaves bounds null.
                bounds = new LatLngBounds(new LatLng(session.courseSouth, session.courseWest), new LatLng(session.courseNorth, session.courseEast));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

        } else {
            // no course bounds, so show all course points or shape outlines - whichever we have

            LatLngBounds.Builder builder = LatLngBounds.builder();

            if (session.coursePoints.size() > 0) {
                for(Poi poi : session.coursePoints) {
                    builder.include(poi.position);
                }
            } else if (session.shapes.size() > 0) {
                for (Shape shape : session.shapes) {
                    for (LatLng pt : shape.points) {
                        builder.include(pt);
                    }
                }
            }

            try {
                // An empty builder, with no course points and no shapes, throws
                // IllegalStateException here.
                bounds = builder.build();
            } catch (IllegalStateException e) {
                // Unable to build the bounding area
                e.printStackTrace();
            }
        }

        if (bounds != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, MAP_PADDING));
        }
    }

    /**
     * Redraws at timeNow with persist true. drawMarkers shows the track overlay only when
     * session.showTracksDefault, which the caller flips, is true.
     */
    public void toggleTracks(boolean visible) {
        this.drawMarkers(true, timeNow); // update to show track up to where we currently sit

    }

    public void toggleCourse(boolean visible) {
        // show or hide the course here
        ybRaceSession session = ybRaceSession.getSession();
        // Clearing the cache makes the overlay fetch fresh tiles when it is shown again.
        otherOverlay.clearTileCache();
        otherOverlay.setVisible(visible);
    }

    /**
     * Turning wind on requests data for timeNow in milliseconds, and gribDidLoad shows the overlay
     * once the data arrives. Turning it off hides the overlay and drops its tiles. The wind
     * indicator follows the requested state straight away.
     */
    public void toggleWind(boolean visible) {
        // show or hide the wind here
        if (visible) {
            updateWindAt(timeNow * 1000L);
        } else {
            windOverlay.setVisible(false);
            windOverlay.clearTileCache();
        }

        windIndicator.setVisibility(visible? View.VISIBLE : View.GONE);
    }

    /**
     * Asks for fine location permission when it is missing. The request is asynchronous, so
     * enabling the location layer can throw SecurityException at this point. That exception is
     * caught, and the grant callback calls this again.
     */
    private void toggleWhereIam(boolean visible) {
        // whereiam toggler
        if (visible) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 0);
            }
        }

        try {
            map.setMyLocationEnabled(visible);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant in the first result re-enables the location layer. The request code is not
        // checked.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            toggleWhereIam(true);
        }
    }

    /**
     * Loads the superline only for races that have one. The view calls superlineLoaded on this
     * delegate.
     */
    private void showSuperline() {
        ybRaceSession session = ybRaceSession.getSession();
        if (session.superline) {
            superline.load(session.name, this);
        }
    }

    /**
     * Sets the scrubber range to the seconds from the race start up to the earlier of the stop
     * time and now. For example, start 1000, stop 5000 and now 3000 give a maximum of 2000.
     * jumpToLive puts the thumb at 2000 and timeNow at 3000. Otherwise the thumb goes to the
     * current timeNow.
     */
    private void setScrubberScope(boolean jumpToLive) {

        int nowEpoch = (int)(System.currentTimeMillis() / 1000L);

        int rangeEnd = 0;

        if (session.stop < nowEpoch)  {
            rangeEnd = session.stop - session.start;  // these are in seconds, not millis - be sure to * by 1000 when passing to a date object
        } else {
            rangeEnd = nowEpoch - session.start;
        }

        // now work out where we should be
        int chosenTime = 0;

        if (jumpToLive) {
            chosenTime = rangeEnd;
        } else {
            chosenTime = timeNow - session.start;
        }

        // SeekBar keeps progress within 0 to max. A changed progress fires onProgressChanged,
        // which redraws the markers at the new time.
        scrubber.setMax(rangeEnd);
        scrubber.setProgress(chosenTime);

        scrubber.setVisibility(View.VISIBLE);
        scrubberContainer.setVisibility(View.VISIBLE);

        allowScrubbing = true;

        // timeNow is recomputed from chosenTime, not from the bar, and the track drawer is told
        // about it.
        timeNow = session.start + chosenTime;
        trackDrawer.setPointInTime(timeNow);
    }

    /**
     * Builds a team's marker and records it in markerMap. The generic icon is anchored near its
     * bottom edge so the pin tip marks the spot. Other icons are centred so they rotate around the
     * position. Teams without a position start at 0,0 until drawMarkers or initMarkers moves them.
     */
    private Marker createMarkerForTeam(Team team) {
        MarkerOptions options = new MarkerOptions();
        options.title(team.name);
        options.infoWindowAnchor(0.5f, 0.5f);

        // Teams draw above course markers, which use z-index 0.
        options.zIndex(1.0f);

        if (team.iconType.contains("GENERIC")) {
            options.anchor(0.5f, 0.9f);
        } else {
            options.anchor(0.5f, 0.5f);
        }

        LatLng posWhenNull = new LatLng(0,0);

        options.position((team.currentPosition != null) ? team.currentPosition.position : posWhenNull);

        if (!team.isLappable()) {
            // no logic for lap-coding, just return it straight up
            options.icon(BitmapDescriptorFactory.fromBitmap(team.icon));
        } else {
            // Lappable teams get an icon labelled and coloured for the lap of their current
            // position, or lap 0 when there is none.
            int lap = (team.currentPosition != null) ? team.currentPosition.lap : 0;
            ybRaceSession session = this.session;
            Bitmap labeledIcon = IconFactory.iconForTeamWithLabelAndColour(team, session.showNumericLabels, session.colourForLap(lap, team.status));
            options.icon(BitmapDescriptorFactory.fromBitmap(labeledIcon));
        }

        Marker marker = map.addMarker(options);
        markerMap.put(team, marker);
        return marker;
    }

    /**
     * Course markers take the shape's first point, an icon built from its stroke colour and
     * polygon type, and z-index 0 so boats draw over them.
     */
    private Marker createMarkerForShape(Shape shape) {
        MarkerOptions options = new MarkerOptions();
        options.title(shape.name);
        options.anchor(0.5f, 0.5f);
        options.infoWindowAnchor(0.5f, 0.5f);
        options.zIndex(0.0f);

        LatLng pos = new LatLng(shape.points.get(0).latitude, shape.points.get(0).longitude);

        options.position(pos);
        options.icon(BitmapDescriptorFactory.fromBitmap(IconFactory.defaultIconWithColourAndPolygonType(shape.strokePaint.getColor(), shape.polygonType)));

        Marker marker = map.addMarker(options);
        markerMap.put(shape, marker);
        return marker;
    }

    /**
     * Used for generic icons, which are never rotated.
     */
    private Marker updateMarker(Marker marker, Team team, Position position) {
        return updateMarker(marker, team, position, 0f);
    }

    /**
     * Visibility is re-evaluated on each update through session.shouldShowTeam, so a hidden team's
     * marker keeps moving and can reappear in place.
     */
    private Marker updateMarker(Marker marker, Team team, Position position, float heading) {
        marker.setVisible(session.shouldShowTeam(team));
        marker.setPosition(position.position);
        marker.setRotation(heading);
        return marker;
    }

    /**
     * Swaps the marker icon only when no icon or lap has been drawn yet, or the lap changed. Icons
     * are cached per team id and lap in the session's icon cache, so going back and forth over a
     * lap boundary reuses the bitmaps. drawnLap records what is on screen.
     */
    private void updateMarkerLaps(Marker marker, Team team, Position position) {
        // time to update the marker icon as we've just moved into a new lap
        if (team.isLappable()) {
            if ((team.icon == null) || (team.drawnLap == null) || (team.drawnLap != position.lap)) {
                Bitmap rtn = ybRaceSession.getSession().iconCache.getIcon(team.teamId, position.lap);
                if (rtn == null) {
                    ybRaceSession session = this.session;
                    Bitmap labeledIcon = IconFactory.iconForTeamWithLabelAndColour(team, session.showNumericLabels, session.colourForLap(position.lap, team.status));
                    rtn = labeledIcon;
                    ybRaceSession.getSession().iconCache.setIcon(team.teamId, position.lap, rtn);
                }

                team.icon = rtn;
                team.drawnLap = position.lap;
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(team.icon));
            }
        }
    }

    /**
     * Each zoom option is checked independently. A value matching none of them leaves the camera
     * where it is.
     */
    private void showDefaultZoomForRace() {
        // zoom to the region nominated by the race
        if (session.defaultZoom == DefaultZoom.DZ_ALL_TRACKERS) {
            showAll();
        }
        if (session.defaultZoom == DefaultZoom.DZ_LEAD_3_TRACKERS) {
            showLeaders();
        }
        if (session.defaultZoom == DefaultZoom.DZ_RACE_AREA) {
            showCourse();
        }
    }

    /**
     * Only the text is set. If the status view was hidden it stays hidden.
     */
    private void showDefaultText() {
        status.setText(ybRaceSession.getSession().title);
    }

    /**
     * The session is cancelled before it is closed, then the host activity finishes.
     */
    private void close() {
        // we are stopping what we did
        session.cancel();
        session.close();
        getActivity().finish();
    }

    /**
     * Acts only when the session has flagged refreshTeams. The flag is cleared first, then the
     * markers are rebuilt and redrawn at timeNow with tracks allowed.
     */
    private void refresh() {
        if (session.refreshTeams) {
            session.refreshTeams = false;
            Log.d("Atlas2", "RE-initMarkers");
            initMarkers(false);
            drawMarkers(true, timeNow);
        }
    }

    private void updateAtlasContainer() {
        ((AtlasContainer2)getActivity()).init();
    }

    /**
     * Moves to the live end of the race, rebuilds the markers, applies the default zoom and puts
     * the title back. If wind is on, it is reloaded for the new time.
     */
    public void jumpToLatest() {
        // back to the present
        // cycle the trackOverlay display off while we do this to prevent a mismatch between overlay and markers
        Boolean trackVisible = trackOverlay.isVisible();
        trackOverlay.clearTileCache();
        trackOverlay.setVisible(false);

        setScrubberScope(true);

        initMarkers(true);

        showDefaultZoomForRace();
        showDefaultText();

        // bring back the visibility state
        trackOverlay.setVisible(trackVisible);

        if (isShowingWind) {
            updateWindAt(timeNow * 1000L);
        }
    }

    /**
     * Ignored while a manual update is already pending. raceDidUpdate clears the flag after
     * jumping to live.
     */
    public void manualRefresh() {
        if (!isManualRefresh) {
            isManualRefresh = true;
            session.update();
            showRefreshing();
        }
    }

    // ybRaceSessionDelegate
    public void raceDidLoadSuccessfully() {

        // Called when the race has loaded. The work runs on the UI thread because it touches views
        // and the map.
        Log.i("Atlas2", "raceDidLoadSuccessfully");
        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                hideLoading(); // remove the dialog if it hasn't already been dismissed by the cancel button
                showRefreshing();

                // The first marker build zooms to the race default. refresh then applies any
                // pending team change.
                initMarkers(true);
                refresh();

                showSuperline();
                updateAtlasContainer(); // tell the container tabs that their prerequisites might have changed now

                ybRaceSession session = ybRaceSession.getSession();

                mustShowRelatedRaces = (session.relatedRaces.size() > 0);       // advert goes first, relatedRaces are done on dismissal
                // The advert needs a URL and a positive duration, and only appears during this
                // fragment's first load.
                mustShowAdvert = (session.advertUrl != null) && (session.advertDuration > 0) && initialLoad;

                prerequisites();
            }
        });
    }

    /**
     * Sets the related-races button, then shows at most one of the advert or the related-races
     * sheet. When both are pending, the advert goes now and the sheet waits for a later call, such
     * as onResume after the advert activity returns.
     */
    void prerequisites() {
        showRelatedWidget();
        if (mustShowAdvert) {
            mustShowAdvert = false;
            this.showAdvert();
            initialLoad = false;
        } else if (mustShowRelatedRaces) { // only one of the two at a time
            mustShowRelatedRaces = false;
            showRelatedRacesSheet();
        }
    }

    /**
     * Starts the Sponsorship activity with the advert's duration and URL as extras.
     */
    void showAdvert() {
        ybRaceSession session = ybRaceSession.getSession();

        Intent intent = new Intent(getActivity(), Sponsorship.class);
        intent.putExtra("DURATION", session.advertDuration);
        intent.putExtra("URL", session.advertUrl);
        startActivity(intent);
    }


    /**
     * The related-races button is hidden when there are no related races.
     */
    void showRelatedWidget() {
        actionRelatedRaces.setVisibility(session.relatedRaces.size() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Items follow the order of relatedRaces, so the tapped index picks the race. Choosing the
     * race already shown, whose urlBase equals session.name, does nothing.
     */
    void showRelatedRacesSheet() {
        // let the user pick one of the related races and switch to it

        final ybRaceSession session = ybRaceSession.getSession();

        final CharSequence[] items = new CharSequence[session.relatedRaces.size()];
        int idx = 0;

        for(ybRace each : session.relatedRaces) {
            items[idx++] = each.title;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("There are Related courses. Choose from the list to view")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        ybRace race = session.relatedRaces.get(item);
                        if (!race.urlBase.equals(session.name)) {
                            switchRace(race);
                        }
                    }
                });

        builder.setCancelable(true);
        builder.create();
        builder.show();
    }

    public void switchRace(ybRace race) {
        // restart Atlas with the new race
        Activity host = getActivity();
        // The list is held in a local so it can be put back onto the session after setRace.
        ArrayList<ybRace> savedRelatedRaces = ybRaceSession.getSession().relatedRaces; // keep the original set of related races for the new race

        // Tears down the current session and host activity without a transition animation, points
        // the session at the new race, then starts a new AtlasContainer2 to load it.
        ybRaceSession.getSession().cancel();
        ybRaceSession.getSession().close();

        host.finish();
        host.overridePendingTransition(0, 0);

        ybRaceSession.getSession().setRace(race.urlBase, race.endpoint);
        ybRaceSession.getSession().relatedRaces = savedRelatedRaces; // restore the originals

        startActivity(new Intent(host, AtlasContainer2.class));
        host.overridePendingTransition(0, 0);
    }

    /**
     * Shuts the session, removes the loading and refreshing state, and shows an error dialog whose
     * OK button finishes the activity.
     */
    public void raceDidLoadWithError() {
        Log.i("Atlas2", "raceDidLoadWithError");

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                session.cancel();
                session.close();

                Log.d("Atlas2", "Race Loaded With Error");
                hideLoading();
                hideRefreshing();

                AlertDialog builder = new AlertDialog.Builder(getActivity()).create();
                builder.setTitle("Error");
                builder.setMessage("Sorry there was a problem loading this race - please try again");
                builder.setCancelable(false);
                builder.setCanceledOnTouchOutside(true);
                builder.setButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                });
                builder.show();
            }
        });
    }

    // when we update, we don't go back to default zoom. We want that only on the first load
    public void raceDidUpdate() {
        // Rebuilds the markers without zooming. After a manual refresh it also jumps to live, then
        // clears the flag so another refresh can start.
        Log.i("Atlas2", "raceDidUpdate");

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                initMarkers(false);

                if (isManualRefresh) {
                    jumpToLatest();  // but if it's a refresh then go back to the live position
                    isManualRefresh = false;
                }
            }
        });
    }

    public void raceDidUpdateEverything() {
        // A full update rebuilds and zooms, restores the title, moves the scrubber to live,
        // redraws there, zooms to the default again, and applies any pending team refresh.
        Log.i("Atlas2", "raceDidUpdateEverything");
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                initMarkers(true);

                hideRefreshing();

                setScrubberScope(true);
                drawMarkers(true, timeNow);
                showDefaultZoomForRace();

                refresh();
            }
        });
    }


    public void raceDidChangeMapType() {
        // Applies session.mapType. Any earlier custom tile layer is removed first so layers do not
        // pile up.
        Log.i("Atlas2", "raceDidChangeMapType");

        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                if (tileOverlay != null) {
                    tileOverlay.remove();
                    tileOverlay = null;
                }

                if (session.mapType == ybMapType.GOOGLE_ROADMAP) {
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                } else if (session.mapType == ybMapType.GOOGLE_SATELLITE) {
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

                } else if (session.mapType == ybMapType.GOOGLE_TERRAIN) {
                    map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);

                } else if (session.mapType == ybMapType.GOOGLE_HYBRID) {
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);

                } else if (session.mapType == ybMapType.GOOGLE_CUSTOM_CSS) {

                    // The custom style is a JSON string. setMapStyle returns false when it cannot
                    // be applied, and then the map falls back to satellite.
                    boolean success = map.setMapStyle(new MapStyleOptions(session.mapCustomStyle));

                    if (success) {
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    } else {
                        map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    }

                } else {
                    // leaflet-derived map tile type

                    TileProvider provider = TileProviders.providerForType(session.mapType);
                    if (provider != null) {
                        map.setMapType(GoogleMap.MAP_TYPE_NONE);

                        TileOverlayOptions options = new TileOverlayOptions().tileProvider(provider);
                        tileOverlay = map.addTileOverlay(options);

                    } else {

                        map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    }
                }
            }
        });
    }

    /**
     * Shuts the session, drops the loading dialog and explains that the race is not live yet. OK
     * finishes the activity.
     */
    public void raceNotReady() {
        Log.i("Atlas2", "raceNotReady");

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                session.cancel();
                session.close();

                hideLoading();

                AlertDialog builder = new AlertDialog.Builder(getActivity()).create();
                builder.setTitle("Race Not Ready");
                builder.setMessage("We're waiting for some information from the event organisers before this race can be made live in the app. Please check back soon!");
                builder.setCancelable(false);
                builder.setCanceledOnTouchOutside(true);
                builder.setButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * New wind slots replace the overlay's data only if wind is still wanted. A load that finishes
     * after wind was turned off just restores the title.
     */
    public void gribDidLoad(final long time) {

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Log.i("Atlas2", "gribDidLoad");

                if (isShowingWind) {
                    List slots = gribManager.slotsAt(time);
                    // The overlay is hidden and its cache cleared before the slots change, then
                    // shown again so every tile redraws with the new data.
                    windOverlay.setVisible(false);
                    windOverlay.clearTileCache();
                    windDrawer.setSlots(slots);
                    windOverlay.setVisible(true);
                }

                showDefaultText();
            }
        });
    }

    public void gribDidError() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Log.e("Atlas2", "GribDidError");
                // No wind to show: wind goes off again and the refreshing message gives way.
                isShowingWind = false;
                toggleWind(false);
                showDefaultText();
            }
        });
    }

    public void superlineLoaded() {
        // Reveals the superline, cycles the other overlay off and back on with a cleared cache,
        // and hands the superline to otherDrawer.
        superline.setVisibility(View.VISIBLE);
        otherOverlay.setVisible(false);
        otherOverlay.clearTileCache();
        otherOverlay.setVisible(true);
        otherDrawer.addSuperLine(superline);
    }

    public void superlineDidSelectTeam(Team team) {
        // A team picked in the superline is centred and zoomed to level 10.
        selectOrUpdateTeam(team, true);
    }
}
