package ai.pop.talk.app2;

import ai.pop.talk.HomeActivity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment implements Screen {
    protected final String tag;
    public final Bundle args;
    public UiState uiState;

    public BaseFragment() {
        // The class name is used as the tag, so all instances of one subclass share it.
        tag = getClass().getName();
        args = new Bundle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // Arguments are copied into args, which onDestroy clears, so reads after destroy see an
        // empty bundle.
        if (getArguments() != null) {
            args.putAll(getArguments());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        args.clear();
        super.onDestroy();
    }

    @Override
    public String getBackStackTag() {
        return null;
    }

    /**
     * By default back is not consumed, and the null tag from getBackStackTag makes popFragment pop
     * a single entry.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    public Bundle getArgs() {
        return args;
    }

    protected void notifyActivity(UiState uiState) {
        // Skipped when detached or finishing; any host other than HomeActivity makes the cast
        // throw.
        if (getActivity() != null && !getActivity().isFinishing()) {
            ((HomeActivity) getActivity()).setUiState(uiState);
        }
    }

    public boolean isOverlayVisible() {
        return false;
    }

    public void refresh() {
    }

    public boolean isShowingProgress() {
        return false;
    }

    public String getSubtitle() {
        return null;
    }

    /**
     * HomeActivity.onPrepareOptionsMenu: true hands menu preparation to this fragment and leaves
     * the action bar untouched.
     */
    public boolean preparesOwnMenu() {
        return isOverlayVisible();
    }

    /**
     * HomeActivity.onCreateOptionsMenu: true lets this fragment build the options menu itself
     * (ContactSearchFragment builds its search menu this way).
     */
    public boolean createsOwnMenu() {
        return isShowingProgress();
    }

    /**
     * Called when the home/up affordance is used; a fragment may close its screen. The result
     * tells whether home is handled as plain navigation.
     */
    public boolean isHomeEnabled() {
        return false;
    }

    /**
     * Builds this fragment's UiState and sends it to the host activity. The default sends the
     * current state, if any.
     */
    public void setupActionBar() {
        if (uiState != null) {
            notifyActivity(uiState);
        }
    }
}
