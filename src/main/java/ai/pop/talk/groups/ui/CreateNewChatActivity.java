package ai.pop.talk.groups.ui;

import ai.pop.talk.HomeActivity;
import ai.pop.talk.app2.FragmentNavigator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import app.com.grammer.cropper.CropImage;

/**
 * The contact picker screen: a new 1:1 chat, a new group, or participants added to a group. It
 * hosts NewGroupContactsFragment in R.id.container with the "contact_picker" bundle as its
 * arguments ("is_group", or "title" with "conversation_id"); CreateGroupFragment is pushed on top
 * of it. The fragments draw their own headers, so the action bar is hidden.
 */
public class CreateNewChatActivity extends HomeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        if (savedInstanceState == null) {
            Bundle args = getIntent().getBundleExtra("contact_picker");
            FragmentNavigator.replaceFragment(this, NewGroupContactsFragment.class.getName(),
                    args != null ? args : new Bundle());
        }
    }

    /**
     * The crop flow is started with this activity (request code 203), so its result arrives here
     * and not at the fragment that asked for it: hand it to the fragment on top of the container
     * (CreateGroupFragment).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            Fragment current = FragmentNavigator.getCurrentFragment(this);
            if (current != null) {
                current.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
