package com.evmelio.raceviewer.shadows;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;

/** Replaces ShadowTabHost.ShadowTabSpec so the real TabSpec (setIndicator/setContent) runs. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {}
