package com.evmelio.raceviewer.shadows;

import android.app.TabActivity;
import org.robolectric.annotation.Implements;

/** Replaces ShadowTabActivity, whose getTabHost() returns a new detached TabHost instead of @android:id/tabhost. */
@SuppressWarnings("deprecation")
@Implements(TabActivity.class)
public class RealTabActivity extends RealActivityGroup {}
