package com.mivorio.dev781143.app1014554;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's layout through setContentView() and sets
 * up its action bar; once the bar's colours are known they are handed to onToolbarSwatchReady.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has an Up target: one of its parent screens, as named by
     * getParentClassNamesArray, that is declared in this app.
     */
    public static class ActivityHelper {

        /**
         * The style names the look the caller is drawn in; every style's parents are found the
         * same way.
         */
        public final boolean canReach(MivorioActivity activity, String style) {
            return findParent(activity) != null;
        }

        final Class<?> findParent(MivorioActivity activity) {
            String[] names = activity.getParentClassNamesArray();

            if (names == null) {
                return null;
            }

            ActivityInfo[] declared;

            try {
                PackageInfo info = activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(), PackageManager.GET_ACTIVITIES);
                declared = info.activities;
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }

            if (declared == null) {
                return null;
            }

            for (String name : names) {
                if (name.equals(activity.getClass().getName())) {
                    continue;
                }

                for (ActivityInfo activityInfo : declared) {
                    if (activityInfo.name.equals(name)) {
                        try {
                            return Class.forName(name);
                        } catch (ClassNotFoundException e) {
                            break;
                        }
                    }
                }
            }

            return null;
        }
    }

    private final ActivityHelper upHelper = new ActivityHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * The bar's colours are those of its own theme: colorPrimary behind, textColorPrimary for its
     * title. They are known once the screen's views exist, after onCreate.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            Context barContext = actionBar.getThemedContext();

            onToolbarSwatchReady(ThemeUtils.resolveColor(barContext, R.attr.colorPrimary),
                    ThemeUtils.resolveColor(barContext, android.R.attr.textColorPrimary));
        }
    }

    /**
     * Sets the screen's layout. Called from onCreate, before the screen looks up its views.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Whether the action bar is shown.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Whether an Up arrow is shown in the action bar.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * The class names of the screens this one goes Up to.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Called with the action bar's background and text colours; -1 stands for no colour.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * hideMenu true keeps the options menu from showing.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        return super.onCreateOptionsMenu(menu) && !hideMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = upHelper.findParent(this);

            if (parent != null) {
                Intent intent = new Intent(this, parent);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A screen loads its ads again here when they are to be loaded late.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Whether the screen colours its window itself.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Whether the screen shows one item's details.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The screen's type and title as analytics would name them; nothing is sent anywhere.
     */
    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();
}
