// Replacement of ActionBarSherlock 4.4.0's android.support.v4.app.Watson (same members): the
// jar's copy reads FragmentActivity.mFragments.mAdded, which support-v4 25 no longer has; this one
// walks getSupportFragmentManager().getFragments(). It compiles into target/classes, ahead of the
// ABS jar on the class path.
package android.support.v4.app;

import android.view.View;
import android.view.Window;

import com.actionbarsherlock.ActionBarSherlock.OnCreatePanelMenuListener;
import com.actionbarsherlock.ActionBarSherlock.OnMenuItemSelectedListener;
import com.actionbarsherlock.ActionBarSherlock.OnPreparePanelListener;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

public abstract class Watson extends FragmentActivity implements OnCreatePanelMenuListener, OnPreparePanelListener, OnMenuItemSelectedListener {
    public interface OnCreateOptionsMenuListener {
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater);
    }

    public interface OnPrepareOptionsMenuListener {
        public void onPrepareOptionsMenu(Menu menu);
    }

    public interface OnOptionsItemSelectedListener {
        public boolean onOptionsItemSelected(MenuItem item);
    }

    private ArrayList<Fragment> mCreatedMenus;

    /** The added, shown fragments that have a visible options menu. */
    private List<Fragment> menuFragments() {
        List<Fragment> result = new ArrayList<Fragment>();
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                // In support-v4 25, getFragments() can hold null slots and fragments that are
                // active but not added, so these checks rebuild the added set that
                // ActionBarSherlock's Watson reads from mAdded directly.
                if (f != null && f.isAdded() && !f.mHidden && f.mHasMenu && f.mMenuVisible) {
                    result.add(f);
                }
            }
        }
        return result;
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        if (featureId != Window.FEATURE_OPTIONS_PANEL) {
            return false;
        }
        boolean show = onCreateOptionsMenu(menu);
        MenuInflater inflater = getSupportMenuInflater();
        ArrayList<Fragment> newMenus = null;
        for (Fragment f : menuFragments()) {
            if (f instanceof OnCreateOptionsMenuListener) {
                show = true;
                ((OnCreateOptionsMenuListener) f).onCreateOptionsMenu(menu, inflater);
                if (newMenus == null) {
                    newMenus = new ArrayList<Fragment>();
                }
                newMenus.add(f);
            }
        }
        if (mCreatedMenus != null) {
            for (Fragment f : mCreatedMenus) {
                if (newMenus == null || !newMenus.contains(f)) {
                    f.onDestroyOptionsMenu();
                }
            }
        }
        mCreatedMenus = newMenus;
        return show;
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        if (featureId != Window.FEATURE_OPTIONS_PANEL) {
            return false;
        }
        boolean show = onPrepareOptionsMenu(menu);
        for (Fragment f : menuFragments()) {
            if (f instanceof OnPrepareOptionsMenuListener) {
                show = true;
                ((OnPrepareOptionsMenuListener) f).onPrepareOptionsMenu(menu);
            }
        }
        return show && menu.hasVisibleItems();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (featureId != Window.FEATURE_OPTIONS_PANEL) {
            return false;
        }
        if (onOptionsItemSelected(item)) {
            return true;
        }
        for (Fragment f : menuFragments()) {
            if (f instanceof OnOptionsItemSelectedListener
                    && ((OnOptionsItemSelectedListener) f).onOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    public abstract boolean onCreateOptionsMenu(Menu menu);

    public abstract boolean onPrepareOptionsMenu(Menu menu);

    public abstract boolean onOptionsItemSelected(MenuItem item);

    public abstract MenuInflater getSupportMenuInflater();
}
