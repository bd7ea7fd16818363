/*
 * Holds weather grid areas and finds, for a given time, the nearest grid slot of each area. Areas
 * sit both in a TreeSet ordered by bySlotSpacing and in a map keyed by id. addArea fills both, and
 * merge uses the map to append incoming slots to an area already held. checkOverlappingAreas hides
 * records that fall outside a boundary or under an earlier area in set order.
 */
package com.evmelio.model;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.joda.time.DateTime;

public class GribData {
    /**
     * Orders areas by the spacing of their first slot, then by id, so every area needs at least
     * one slot before it is added, or get(0) throws.
     */
    public static Ordering<GribArea> bySlotSpacing = new Ordering<GribArea>() {
        @Override
        public int compare(GribArea a, GribArea b) {
            return ComparisonChain.start()
                    .compare(((GribSlot) a.getSlots().get(0)).space, ((GribSlot) b.getSlots().get(0)).space)
                    .compare(a.getAreaId(), b.getAreaId())
                    .result();
        }
    };


    /**
     * 43,200,000 ms is 12 hours; a slot further than that from the requested time is never chosen.
     */
    private final static Long MAX_SLOT_AGE = 43200000L;

    private TreeSet areas;
    private HashMap areaMap;

    public GribData() {
        areas = new TreeSet(bySlotSpacing);
        areaMap = new HashMap<Integer, GribArea>();
    }

    /**
     * If the set already holds an area that compares equal, add keeps the old one while put points
     * the map at the new one.
     */
    public void addArea(GribArea area) {
        areas.add(area);
        areaMap.put(area.getAreaId(), area);
    }

    public TreeSet getAreas() {
        return areas;
    }

    public void merge(GribData data) {
        Iterator i = data.getAreas().iterator();

        while (i.hasNext()) {

            GribArea a = (GribArea) i.next();

            GribArea ourArea = (GribArea) areaMap.get(a.getAreaId());

            if (ourArea == null) {
                addArea(a);

            } else {
                // Appending leaves the area's first slot unchanged, so its place in the sorted set
                // stays correct.
                ourArea.getSlots().addAll(a.getSlots());
            }
        }
    }

    // at is a UNIX TIME in MS
    // returns list of slots for this time
    public List slotsAt(long at) {
        ArrayList slotList = Lists.newArrayList();

        Iterator i = areas.iterator();
        while (i.hasNext()) {

            // Example: slots at 0 h, 6 h and 13 h with at = 10 h give differences of 10, 4 and 3
            // h, so the 13 h slot wins; with strict less-than, a tie keeps the slot met first.
            GribSlot correctSlot = null;
            long shortestDiff = Long.MAX_VALUE;

            Iterator j = ((GribArea) i.next()).getSlots().iterator();
            while (j.hasNext()) {
                GribSlot thisSlot = (GribSlot) j.next();

                // The difference stays a long, so slots weeks away are rejected by the age check
                // instead of wrapping.
                long diff = Math.abs(thisSlot.at - at);

                if ((diff < shortestDiff) && (diff < MAX_SLOT_AGE)) {
                    shortestDiff = diff;
                    correctSlot = thisSlot;
                }
            }

            // An area with no slot within 12 hours adds nothing, so the list can be shorter than
            // the area count, or empty.
            if (correctSlot != null) {
                Log.e("GribData", "SLOTS AT " + new DateTime(correctSlot.at));
                slotList.add(correctSlot);
            }
        }

        return slotList;
    }

    public void checkOverlappingAreas(double gribNorth, double gribSouth, double gribEast, double gribWest) {
        LatLngBounds boundary = null;

        // All four bounds at zero means no boundary, and the clipping pass is skipped.
        if (!(gribNorth == 0 && gribSouth == 0 && gribEast == 0 && gribWest == 0)) {
            boundary = new LatLngBounds(new LatLng(gribSouth, gribWest), new LatLng(gribNorth, gribEast));
        }

        for (int ai = 0; ai < areas.size(); ai++) {
            GribArea a = (GribArea) Iterables.get(areas, ai);

            if (boundary != null) {
                Iterator<GribSlot> slotIt = a.getSlots().iterator();
                while (slotIt.hasNext()) {
                    GribSlot slot = slotIt.next();

                    Iterator<GribRecord> ri = slot.points.iterator();
                    while (ri.hasNext()) {
                        GribRecord record = ri.next();
                        // Only visible records are tested, so a record hidden earlier stays
                        // hidden.
                        if (record.visible) {
                            record.visible = boundary.contains(record.position);
                        }
                    }
                }
            }

            Iterator<GribSlot> slotIt = a.getSlots().iterator();
            while (slotIt.hasNext()) {
                GribSlot aSlot = slotIt.next();

                // bi starts at ai, so each pair is tested once with a earlier in set order, and
                // only records of the later area b are hidden; the equals check skips a against
                // itself.
                for (int bi = ai; bi < areas.size(); bi++) {
                    GribArea b = (GribArea) Iterables.get(areas, bi);

                    if (!a.equals(b)) {

                        Iterator bIt = b.getSlots().iterator();

                        while (bIt.hasNext()) {
                            GribSlot bSlot = (GribSlot) bIt.next();

                            // Both slots need bounds assigned, because GribSlot.create leaves
                            // bounds null and intersect reads it.
                            LatLngBounds intersection = aSlot.intersection(bSlot);

                            if (intersection != null) {
                                // this slot intersects
                                Iterator<GribRecord> ri = bSlot.points.iterator();
                                while (ri.hasNext()) {
                                    GribRecord record = ri.next();
                                    if (record.visible) {
                                        if (intersection.contains(record.position)) {
                                            record.visible = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
