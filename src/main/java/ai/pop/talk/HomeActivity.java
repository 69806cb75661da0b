/*
 * Hosts the main screen and keeps its action bar and options menu in step with a UiState pushed in
 * through setUiState. On create it publishes itself in AppGlobals.activity, sends hardware volume
 * keys to the music stream and calls activateAndFetch on remote config, logging an analytics event
 * only when that returns true. The current fragment from FragmentNavigator can take over menu
 * creation or menu preparation, and back navigation pops that fragment back stack before
 * finishing. While resumed, two StreamVolumeBooster instances boost the voice-call and music
 * streams, and both are restored on pause.
 */
package ai.pop.talk;

import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.app2.FragmentNavigator;
import ai.pop.talk.app2.UiState;
import ai.pop.talk.utils.AnalyticsEvents;
import ai.pop.talk.utils.RemoteConfigManager;
import ai.pop.talk.utils.StreamVolumeBooster;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import logging.core.Logger2;

public class HomeActivity extends AppCompatActivity {

    /**
     * Null until setUiState is first called; both menu callbacks return false while it is null, so
     * no menu is shown before then.
     */
    private UiState uiState;

    /**
     * Both boosters are rebuilt in every onResume and restored in onPause, so stopPanels relies on
     * startPanels having run in the matching resume.
     */
    private StreamVolumeBooster primaryPanel;
    private StreamVolumeBooster secondaryPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The global reference is set here and in onResume and cleared in onPause, so it points at
        // this activity only while it is in the foreground.
        AppGlobals.activity = this;
        // Makes the hardware volume keys adjust the music stream while this activity is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (RemoteConfigManager.getInstance().activateAndFetch()) {
            AnalyticsEvents.logRemoteConfigApplied(RemoteConfigManager.getInstance().getVersion());
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (uiState == null) return false;
        // When the current fragment's preparesOwnMenu() is true, the fragment prepares the menu
        // itself and the action bar is left untouched.
        if (FragmentNavigator.getCurrentFragment(this) != null && FragmentNavigator.getCurrentFragment(this).preparesOwnMenu()) {
            FragmentNavigator.getCurrentFragment(this).onPrepareOptionsMenu(menu);
            return true;
        }
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar, returning true still lets the menu be shown.
        if (actionBar == null)
            return true;
        getSupportActionBar().setElevation(0);
        // The up arrow and the home button both follow the indicator state, so they appear and
        // become clickable together.
        actionBar.setDisplayHomeAsUpEnabled(uiState.indicator == UiState.IndicatorState.IndicatorShown);
        actionBar.setDisplayShowHomeEnabled(uiState.logo != UiState.LogoState.LogoHidden);
        actionBar.setHomeButtonEnabled(uiState.indicator == UiState.IndicatorState.IndicatorShown);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setLogo(R.mipmap.actionbar_logo);
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setShowHideAnimationEnabled(false);
        if (Build.VERSION.SDK_INT >= 21)
            actionBar.setHideOnContentScrollEnabled(false);
        // The animated flag selects list navigation mode; any other value falls back to standard
        // mode.
        if (uiState.animated)
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        else actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        if (UiState.ActionBarState.ActionBarHidden == uiState.actionBar) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.hide();
        } else {
            // A null title hides the whole title area, so any subtitle is not shown either.
            if (uiState.title != null) {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(uiState.title);
                actionBar.setSubtitle(uiState.subtitle);
            } else actionBar.setDisplayShowTitleEnabled(false);
            actionBar.show();
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Returning false here means no options menu is shown until a UiState exists.
        if (uiState == null) return false;
        if (FragmentNavigator.getCurrentFragment(this) != null && FragmentNavigator.getCurrentFragment(this).createsOwnMenu()) {
            FragmentNavigator.getCurrentFragment(this).onCreateOptionsMenu(menu, inflater);
            return true;
        }
        // Clearing first keeps items from piling up when invalidateOptionsMenu makes this run
        // again.
        menu.clear();
        inflater.inflate(R.menu.menu, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Only items whose ids appear in uiState.itemIds stay visible; for example itemIds
            // holding just menu_search leaves only search shown, and a null itemIds hides every
            // item.
            item.setVisible(uiState.itemIds != null && uiState.itemIds.contains(item.getItemId()));
        }
        return true;
    }

    public void setUiState(UiState uiState) {
        this.uiState = uiState;
        // Forces the framework to rerun onCreateOptionsMenu and onPrepareOptionsMenu with the new
        // state.
        invalidateOptionsMenu();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // With a back-stack depth of 2, back pops to depth 1; only at depth 0 does the activity
        // finish.
        if (FragmentNavigator.getBackStackDepth(this) > 0) {
            FragmentNavigator.popFragment(this);
        } else {
            finish();
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger2.info("# onOptionsItemSelected");
        int id = item.getItemId();

        // The up arrow takes the same path as the back key.
        if (id == android.R.id.home) {
            onBackPressed();

        } else if (id == R.id.menu_settings) {
            startActivity(new Intent(HomeActivity.this, UserProfileActivity.class));

        } else if (id == R.id.menu_history) {
            // History is handled by the current fragment rather than by the activity.
            FragmentNavigator.getCurrentFragment(this).onOptionsItemSelected(item);

        } else if (id == R.id.menu_search) {
            openSearch();

        }
        // True is returned for every id, including ones not matched above, so every selection
        // counts as handled here.
        return true;
    }

    private void openSearch() {
        startActivity(new Intent(getApplicationContext(), SearchActivity.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppGlobals.activity = null;
        Logger2.info("# onPause");
        // Restores both boosters created by the last startPanels call.
        stopPanels();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppGlobals.activity = this;
        Logger2.info("# onResume");
        startPanels();
    }

    private void stopPanels() {
        primaryPanel.restore();
        secondaryPanel.restore();
    }

    private void startPanels() {
        // New boosters are made on every resume, so each boost and restore pair spans exactly one
        // foreground period.
        primaryPanel = new StreamVolumeBooster(this, AudioManager.STREAM_VOICE_CALL);
        secondaryPanel = new StreamVolumeBooster(this, AudioManager.STREAM_MUSIC);
        primaryPanel.boost();
        secondaryPanel.boost();
    }
}
