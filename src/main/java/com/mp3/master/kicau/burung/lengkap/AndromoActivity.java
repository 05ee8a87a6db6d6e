/*
 * Shared lifecycle for the playlist screens, driven by the abstract hooks each subclass fills in.
 * onCreate calls the subclass's setContentView() first, then tints the status bar and sets up the
 * action bar. onPostCreate reports no toolbar colours through onToolbarSwatchReady and posts
 * onDelayedAdLoad. Up is handled in onOptionsItemSelected from getParentClassNamesArray and
 * isDetailActivity, and ParentReachability reads the same array to decide whether the Up arrow is
 * shown at all.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens: sets the content view and the theme's action bar in onCreate, so
 * subclasses can look views up and set the title right after super.onCreate, and takes Up back to
 * the first parent class the screen names.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final String TAG = "AndromoActivity";

    /**
     * Whether Up can go somewhere: at least one of the activity's parent classes resolves and is
     * not the activity itself. The style name is not used.
     */
    public static class ParentReachability {
        /**
         * The activity must be an AndromoActivity, or the cast throws ClassCastException. Names
         * are resolved with initialize set to false, so no static initializer of a listed class
         * runs. Example: for the array {"a.Main", "a.Self"} where a.Main loads, the first name
         * already returns true. An empty array, or names that fail to load or all resolve to the
         * activity's own class, gives false.
         */
        public boolean isReachable(Activity activity, String style) {
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            for (String name : names) {
                try {
                    if (Class.forName(name, false, activity.getClassLoader()) != activity.getClass()) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    // not reachable, try the next one
                }
            }
            return false;
        }
    }

    /**
     * Called at the start of onCreate, right after super.onCreate. Every view lookup after it,
     * here and in subclasses, depends on the layout it sets.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Toolbar colours once known: (background, text); -1 means unknown. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // setStatusBarColor exists only from Lollipop, so older devices keep the theme's status
        // bar even when the subclass asks for the custom colour.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.getColor(this, R.attr.colorPrimaryDark));
        }
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (isToolbarEnabled()) {
                // With the toolbar enabled, the Up arrow appears only when isParentReachable()
                // finds a parent. With it disabled, the bar is hidden and no Up item can be
                // pressed.
                bar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                bar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // There is no palette: the bar's colours stay the theme's.
        onToolbarSwatchReady(-1, -1);
        // Posting runs onDelayedAdLoad in a later main-thread message rather than inside
        // onPostCreate.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // No analytics service: the screen is only logged.
        Log.d(TAG, "screen " + getActivityTitleForAnalytics() + " (" + getActivityTypeForAnalytics() + ")");
    }

    /**
     * Falls back to Activity.setTitle when the theme provides no support action bar.
     */
    protected void setToolbarTitle(int titleResId) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * This is not an Activity override. Subclasses return it at the end of their own
     * onCreateOptionsMenu, and it always returns true so the inflated menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A detail screen goes back to whatever opened it; a top-level one to its parent.
            String[] parents = getParentClassNamesArray();
            if (!isDetailActivity() && parents != null && parents.length > 0) {
                // Only the first array entry is started, even when ParentReachability accepted a
                // later one. CLEAR_TOP finishes any activities stacked above an existing instance
                // of that parent.
                Intent intent = new Intent().setClassName(this, parents[0]);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // Runs for detail and top-level screens alike, so Up always closes this screen and is
            // reported handled.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called once after creation; subclasses load their ads here. */
    public void onDelayedAdLoad() {
    }
}
