// Stand-in for the ad service: the app's ad SDK is not part of this build, so no ad is ever loaded
// or shown, and these calls do nothing.
package com.mp3.master.kicau.burung.lengkap;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {
    private AdLoader() {
    }

    /** Would load a content ad into layout (which may be null). */
    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would drop loaded ads so the next load fetches new ones. */
    static void reset() {
    }
}
