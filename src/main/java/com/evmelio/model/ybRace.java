package com.evmelio.model;

import java.util.ArrayList;

/**
 * Represents one race, can be a folder with race objects inside.
 */

@SuppressWarnings("WeakerAccess")
public class ybRace {

    public String raceId;
    public String title;
    public String logo;
    public String date;
    public String urlBase;
    public String productId;
    /**
     * Boxed Booleans start as false so they are never null unless set to null.
     */
    public Boolean isPurchased = false;
    public Boolean isChargable = false;

    public ViewerType viewerType;

    /**
     * If that is a race folder, then here are the child races.
     */

    public ArrayList<ybRace> children = new ArrayList<>();

    /**
     * Default server address, used unless a different endpoint is assigned.
     */
    public String endpoint = "https://app.tracker.example";

    public String proUrl;

    public enum ViewerType {
        VIEWER_LEGACY,
        VIEWER_PRO,
        VIEWER_PICK
    }

}
