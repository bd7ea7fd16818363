/*
 * Plain holder pairing a name with a lap index and a visible flag.
 */
package com.evmelio.model;

public class LapRecord {
    public String name;
    public Integer lapIndex;
    public Boolean visible;

    public LapRecord( String pName, Integer pLapIndex, Boolean pVisible )
    {
        name = pName;
        lapIndex = pLapIndex;
        visible = pVisible;
    }
}
