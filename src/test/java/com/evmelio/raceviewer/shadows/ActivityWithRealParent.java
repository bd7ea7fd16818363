package com.evmelio.raceviewer.shadows;

import android.app.Activity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * ShadowActivity.getParent() returns only a shadow-side field (set by shadowOf(a).setParent(..)),
 * so an embedded child started by LocalActivityManager sees null although Activity.attach() set the
 * real mParent. Fall back to the real field.
 */
@Implements(Activity.class)
public class ActivityWithRealParent extends ShadowActivity {
    @RealObject private Activity realActivity;

    @Implementation
    @Override
    protected Activity getParent() {
        Activity parent = super.getParent();
        // The real mParent is read only when the shadow field is unset, so a parent given through
        // shadowOf(..).setParent still wins.
        return parent != null ? parent : ReflectionHelpers.getField(realActivity, "mParent");
    }
}
