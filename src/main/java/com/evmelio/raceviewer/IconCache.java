package com.evmelio.raceviewer;

import android.graphics.Bitmap;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Maps;

import java.util.TreeMap;

/**
 * Bitmap cache keyed on the (teamId, lap) pair and ordered by a TreeMap.
 */
public class IconCache {
	
	private TreeMap data = Maps.newTreeMap();
	
	
	public Bitmap getIcon(Integer inTeamId, Integer inLap) {
		// Returns null when nothing is cached for the pair.
		return (Bitmap) data.get(new IconCacheRecord(inTeamId,inLap));
	}

	public void setIcon(Integer inTeamId, Integer inLap, Bitmap inBitmap) {
		IconCacheRecord k = new IconCacheRecord(inTeamId,inLap);
		data.put(k, inBitmap);
	}
	
	
	public static class IconCacheRecord implements Comparable<IconCacheRecord>
	{
		private Integer teamId;
		private Integer lap;
		
		
		public IconCacheRecord(Integer inTeamId, Integer inLap) {
			teamId = inTeamId;
			lap = inLap;
		}

		/**
		 * Orders by teamId first, then lap. Equal pairs compare as 0, which is what lets a fresh
		 * key find an existing entry.
		 */
		@Override
		public int compareTo( IconCacheRecord inOther )
		{
			return ComparisonChain.start().compare(teamId, inOther.teamId)
				.compare(lap, inOther.lap)
					.result();
		}
		
	}
	

}
