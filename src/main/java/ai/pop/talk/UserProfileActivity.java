/*
 * Builds the profile screen in code, fills it from UserUtils and saves a changed display name.
 * onCreate builds the views first, because showProfile and saveName write into the avatar,
 * nameEdit and saveButton fields that buildContent assigns. A save runs on TaskRunner's background
 * pool and hands a success flag to onNameSaved on the main thread. onNameSaved re-enables the
 * button, emits on profileUpdates only after a success, and reloads the shown profile from
 * storage.
 */
package ai.pop.talk;

import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.conversation2.ProfileImageLoader;
import ai.pop.talk.preferences.LabsPreferencesActivity;
import ai.pop.talk.preferences.NotificationsPreferencesActivity;
import ai.pop.talk.preferences.WidgetPreferencesActivity;
import ai.pop.talk.ui.CircleImageView;
import ai.pop.talk.utils.MediaUrls;
import ai.pop.talk.utils.ResourceUtils;
import ai.pop.talk.utils.UiUtils;
import ai.pop.talk.utils.UserUtils;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import logging.core.Logger2;

/**
 * The user's own profile and settings, opened from the main screen's settings item, its avatar and
 * its "edit profile" label. It shows the avatar and number, lets the user change the display name
 * (sent to the server with UserUtils.updateUserDetails, which also stores it locally), and opens
 * the notification, widget and labs settings panels. Every saved change is announced on
 * profileUpdates, which the conversation list follows to redraw the avatar.
 */
public class UserProfileActivity extends AppCompatActivity {

    /** Emits true after the profile changed; subscribers may be on any thread. */
    public static final Subject<Boolean> profileUpdates = PublishSubject.<Boolean>create().toSerialized();

    /**
     * The view fields are assigned in buildContent and stay null until onCreate has called it.
     */
    private CircleImageView avatar;
    private EditText nameEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(buildContent());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.menu_settings);
        }
        showProfile();
    }

    private View buildContent() {
        int padding = ResourceUtils.dpToPx(16);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(padding, padding, padding, padding);

        avatar = new CircleImageView(this, null);
        // The avatar box is 24 dp larger than the LARGE size that showProfile loads the image at.
        // A LARGE size of N dp gives a square of N + 24 dp, converted to pixels.
        int avatarSize = ResourceUtils.dpToPx(CircleImageView.Size.LARGE.getSizeDp() + 24);
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(avatarSize, avatarSize);
        avatarParams.gravity = Gravity.CENTER_HORIZONTAL;
        column.addView(avatar, avatarParams);

        TextView numberText = new TextView(this);
        numberText.setGravity(Gravity.CENTER_HORIZONTAL);
        numberText.setPadding(0, padding / 2, 0, padding);
        String userId = UserUtils.getUserId();
        // No prefix is added when no user id is stored. A stored id of "441234" shows as
        // "+441234".
        numberText.setText(TextUtils.isEmpty(userId) ? "" : "+" + userId);
        column.addView(numberText, matchWidth());

        nameEdit = new EditText(this);
        nameEdit.setSingleLine(true);
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        nameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The keyboard's Done key saves just like the OK button. It returns true only for Done, so
        // any other editor action keeps its default handling.
        nameEdit.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                saveName();
                return true;
            }
            return false;
        });
        column.addView(nameEdit, matchWidth());

        saveButton = new Button(this);
        saveButton.setText(android.R.string.ok);
        saveButton.setOnClickListener(view -> saveName());
        column.addView(saveButton, matchWidth());

        column.addView(settingsEntry(R.string.pref_notifications_category, NotificationsPreferencesActivity.class), matchWidth());
        column.addView(settingsEntry(R.string.pref_widget_category, WidgetPreferencesActivity.class), matchWidth());
        column.addView(settingsEntry(R.string.pref_labs_category, LabsPreferencesActivity.class), matchWidth());

        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        return scroll;
    }

    /**
     * Returns a new instance on each call, so every child gets its own layout params object.
     */
    private static LinearLayout.LayoutParams matchWidth() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private TextView settingsEntry(int titleRes, Class<?> panel) {
        TextView entry = new TextView(this);
        int padding = ResourceUtils.dpToPx(16);
        entry.setPadding(0, padding, 0, padding);
        entry.setTextSize(16);
        entry.setText(titleRes);
        // Each entry opens its settings panel with an explicit intent, naming the panel activity
        // class.
        entry.setOnClickListener(view -> startActivity(new Intent(this, panel)));
        return entry;
    }

    /**
     * Runs at creation and after every save attempt. After a failed save, this resets the edited
     * field to the stored name.
     */
    private void showProfile() {
        String name = UserUtils.getUserName();
        nameEdit.setText(name);
        // A missing stored name leaves the field empty. The cursor is placed after the name only
        // when a name exists.
        if (name != null) {
            nameEdit.setSelection(name.length());
        }
        ProfileImageLoader.getInstance().loadProfileImage(avatar,
                MediaUrls.profileImageUrl(UserUtils.getUserId()), false, name,
                CircleImageView.Size.LARGE.getSizeDp(), true);
    }

    /**
     * An empty or unchanged name is not sent. The name is stored locally only after the server
     * accepted it (UserUtils.updateUserDetails); on failure the stored name stays and the field is
     * reset to it.
     */
    private void saveName() {
        String name = nameEdit.getText().toString().trim();
        UiUtils.hideKeyboard(this, nameEdit);
        // The comparison uses the trimmed text. With "Ann" stored, the input " Ann " sends
        // nothing, but the keyboard is still hidden.
        if (TextUtils.isEmpty(name) || name.equals(UserUtils.getUserName())) {
            return;
        }
        // Disabled until onNameSaved runs, so repeated taps on OK cannot start a second request
        // while one is pending.
        saveButton.setEnabled(false);
        TaskRunner.runInBackground("updateUserName", () -> {
            boolean saved;
            try {
                UserUtils.updateUserDetails(UserUtils.buildUser(name));
                saved = true;
            } catch (Exception e) {
                Logger2.error(e);
                saved = false;
            }
            // The lambda needs an effectively final copy, because saved is assigned in two
            // branches.
            final boolean result = saved;
            TaskRunner.runOnUiThread("updateUserName result", () -> onNameSaved(result));
        });
    }

    private void onNameSaved(boolean saved) {
        // The result can arrive after the user has left the screen. Once the activity is
        // finishing, its views are left alone.
        if (isFinishing()) {
            return;
        }
        saveButton.setEnabled(true);
        if (saved) {
            // Only a successful save is announced, so list subscribers redraw the avatar only for
            // a real change.
            profileUpdates.onNext(true);
        }
        showProfile();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes this screen, the same as back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
