package com.evmelio.raceviewer;

import android.graphics.Bitmap;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Maps;

import java.util.TreeMap;

/**
 * Bitmap cache keyed on the (raceId, carNo) pair and ordered by a TreeMap.
 */
public class IconCache {
	
	private TreeMap data = Maps.newTreeMap();
	
	
	public Bitmap getIcon(Integer inRaceId, Integer inCarNo) {
		// Returns null when nothing is cached for the pair.
		Bitmap map = (Bitmap) data.get(new IconCacheRecord(inRaceId,inCarNo));
		return map;
	}

	public void setIcon(Integer inRaceId, Integer inCarNo, Bitmap inBitmap) {
		IconCacheRecord k = new IconCacheRecord(inRaceId,inCarNo);
		data.put(k, inBitmap);
	}
	
	
	public static class IconCacheRecord implements Comparable
	{
		private Integer raceId;
		private Integer carNo;
		
		
		public IconCacheRecord(Integer inRaceId, Integer inCarNo) {
			raceId = inRaceId;
			carNo = inCarNo;
		}

		/**
		 * Orders by raceId first, then carNo. Equal pairs compare as 0, which is what lets a fresh
		 * key find an existing entry.
		 */
		public int compareTo( IconCacheRecord inOther )
		{
			return ComparisonChain.start().compare(raceId, inOther.raceId)
				.compare(carNo, inOther.carNo)
					.result();
		}
		@Override
		public int compareTo( Object inO )
		{
			// The raw Comparable used by TreeMap comes through here. Comparing against a key of a
			// different type throws ClassCastException.
			return compareTo((IconCacheRecord)inO);
		}
		
	}
	

}
