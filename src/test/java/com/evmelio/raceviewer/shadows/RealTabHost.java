package com.evmelio.raceviewer.shadows;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's default ShadowTabHost (which fakes tabs and never starts Intent content)
 * with a shadow that declares no @Implementation methods, so the real android.widget.TabHost code runs.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {}
