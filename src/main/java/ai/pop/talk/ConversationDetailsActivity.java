package ai.pop.talk;

import ai.pop.talk.amplitude.EventBuilder;
import ai.pop.talk.app2.FragmentNavigator;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.fragments.ConversationFragment;
import ai.pop.talk.model.Contact;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.utils.AppNavigator;
import ai.pop.talk.utils.PhoneContactHelper;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import timber.log.Timber;

public class ConversationDetailsActivity extends HomeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("# onCreate");
        // openSearch runs both here and in onNewIntent, so the screen always follows the current
        // intent.
        openSearch();
    }

    // Opens the conversation for a SEND/SENDTO intent addressed to a phone number
    private boolean handleDeepLink(Intent intent) {
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SENDTO.equals(action)) {
            return false;
        }

        Uri data = intent.getData();
        String receiverId = intent.getStringExtra("address");
        // The data URI is read only when no "address" extra was given. After decoding, the part
        // after the first colon is used, e.g. "smsto:+15551234" gives "+15551234".
        if (data != null && receiverId == null) {
            String[] decodedData = Uri.decode(data.toString()).split(":");
            if (decodedData.length > 1) {
                receiverId = decodedData[1];
            }
        }
        // receiverId can still be null here when neither the extra nor the URI supplied a number.
        String phoneNumber = PhoneContactHelper.parsePhoneNumber(receiverId).asUserId();

        if(phoneNumber != null) {
            Contact contact = PhoneContactHelper.getContactByNumber(this, phoneNumber);
            Conversation conversation = ConversationCache.getInstance().getOrCreateConversation(contact.getContactNumber(), contact.getContactName(), contact.getContactImage(), null);

            TaskRunner.runDelayed("deeplink", () -> openConversation(conversation), 200L);
            return true;
        }
        return false;
    }

    private void openConversation(Conversation conversation) {
        AppNavigator.openConversation(conversation, this, "SmsDeeplink");
    }

    private void openSearch() {
        // A handled SEND/SENDTO intent ends here, and the conversationId path below is skipped.
        if(handleDeepLink(getIntent())) return;
        Intent receiverIntent = getIntent();
        try {
            String conversationId = receiverIntent != null ? receiverIntent.getStringExtra("conversationId") : null;
            Timber.i("ConversationId to be launched: %s", conversationId);
            Conversation conversation = ConversationCache.getInstance().getConversation(conversationId);
            // Each missing piece is turned into an exception so the catch below falls back to
            // MainActivity.
            if ((receiverIntent == null) || TextUtils.isEmpty(conversationId) || (conversation == null)) {
                throw new RuntimeException("intent is null");
            }

            // All of the intent's extras, conversationId included, become the fragment's
            // arguments.
            FragmentNavigator.replaceFragment(this, ConversationFragment.class.getName(), receiverIntent.getExtras());
            stopPanels();
        } catch (Exception e) {
            Timber.i(e,"Failed to render conversation screen with receiverIntent");
            startPanels();
        }
    }

    /**
     * Only sends a NotificationTapped event, carrying the intent's "type" and "context" extras,
     * and only when the intent action is NotificationTapped; otherwise it does nothing.
     */
    private void stopPanels() {
        String action = getIntent().getAction();
        if ("NotificationTapped".equals(action)) {
            Bundle data = getIntent().getExtras();
            String type = data.getString("type");
            String context = data.getString("context");
            new EventBuilder()
                    .setEventName("NotificationTapped")
                    .setEventType(type)
                    .setContext(context)
                    .send();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Timber.d("# onNewIntent");
        // setIntent must come before openSearch so that openSearch and stopPanels read the new
        // intent, not the one that created the activity.
        setIntent(intent);
        openSearch();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Always reports the item as handled, whatever its id.
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        // Back finishes this screen and then brings MainActivity forward.
        startPanels();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Timber.d("# onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Timber.d("# onPause");
    }

    private void startPanels(){
        Intent mainIntent = new Intent(ConversationDetailsActivity.this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and finishes the
        // activities above it, instead of starting another instance.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(mainIntent);
    }
}
