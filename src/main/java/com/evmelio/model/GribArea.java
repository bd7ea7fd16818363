/*
 * Groups GribSlots under an integer area id; getSlots returns the live list, so GribData.merge
 * appends new slots straight into it.
 */
package com.evmelio.model;

import com.google.common.collect.Lists;

import java.util.ArrayList;

public class GribArea {
    private Integer areaId;
    private ArrayList slots;

    public GribArea(Integer oid) {
        areaId = oid;
        slots = Lists.newArrayList();
    }

    public Integer getAreaId() {
        return areaId;
    }

    public ArrayList getSlots() {
        return slots;
    }
}
