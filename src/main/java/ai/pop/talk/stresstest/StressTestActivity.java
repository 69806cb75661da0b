/*
 * Debug screen that sends a chosen number of audio test messages into one conversation, optionally
 * while repeatedly flipping Wi-Fi. The conversation is looked up through ConversationCache using
 * the launching intent's "conversationId" extra, and the screen closes if it cannot be resolved.
 * Pressing send reads the count and interval fields and starts a background thread that loops over
 * sendTestMessage. It may also start a Timer that toggles Wi-Fi for about the same total time, and
 * then it finishes the activity while both jobs keep running.
 */
package ai.pop.talk.stresstest;

import ai.pop.talk.HomeActivity;
import ai.pop.talk.R;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.database.AudioFileManager;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Message;
import ai.pop.talk.statemachine.sender.CreatedHandler;
import ai.pop.talk.statemachine.sender.SenderMessage;
import ai.pop.talk.statemachine.sender.SenderMessageDispatcher;
import ai.pop.talk.statemachine.sender.SenderMessageState;
import ai.pop.talk.utils.MessageHelper;
import ai.pop.talk.utils.MessageWorkflow;

import logging.core.Logger2;
import com.appscope.prefs.AppContextHolder;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class StressTestActivity extends HomeActivity {
	/**
	 * Set by openSearch from the current intent; it stays null when the id is missing or unknown,
	 * which makes openSearch finish the activity.
	 */
	private Conversation conversation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stress_test_activity);

		findViewById(R.id.stress_test_toggle_wifi_section).setVisibility(View.GONE);
		openSearch();
	}

	private void openSearch() {
		Intent intent = getIntent();

		try {
			String conversationId = intent == null ? null : intent.getStringExtra("conversationId");
			Logger2.info("ConversationId to be launched: %s", conversationId);

      conversation = ConversationCache.getInstance()
          .getConversation(conversationId);
		} catch (Exception e) {
			Logger2.info(e, "Failed to render conversation screen with receiverIntent");
			finish();
		}

		// Both checks matter: the catch above may already have called finish, and then no send
		// listener is wired.
		if (conversation != null && !isFinishing()) stopPanels(); else finish();
	}

	private void stopPanels() {
		final String conversationId = conversation.getConversationId();
		((TextView)findViewById(R.id.stress_test_conversation_id)).setText(conversationId);

		// The id is captured per openSearch call, so a new intent rebinds the listener with its
		// own id.
		findViewById(R.id.stress_test_send_message).setOnClickListener(v -> onSendClicked(conversationId, v));
	}

	private void onSendClicked(String conversationId, View v) {
		// Both fields must hold plain integers for parsing to succeed; they are read at click
		// time, not when the screen opens.
		int numMessages = Integer.parseInt(((EditText) findViewById(R.id.stress_test_num_messages)).getText().toString());
		long secondsBetweenMessages = Long.parseLong(((EditText) findViewById(R.id.stress_seconds_between_messages)).getText().toString());

		startSendingInThread(conversationId, numMessages, secondsBetweenMessages);

		if (((CheckBox) findViewById(R.id.stress_test_wifi_toggling)).isChecked()) {
			long secondsBetweenWifiToggle = Long.parseLong(((EditText) findViewById(R.id.stress_seconds_between_wifi_toggle)).getText().toString());

			// Spreads the toggles over the whole sending run: 10 messages 6 seconds apart last 60
			// seconds, so a 20 second toggle period gives 60 / 20 = 3 toggles; integer division
			// drops any remainder.
			int numWifiToggles = (int) (secondsBetweenMessages * numMessages / secondsBetweenWifiToggle);
			toggleWifi(numWifiToggles, secondsBetweenWifiToggle);
		}

		// The sending thread and the Wi-Fi timer are not tied to this activity, so they go on
		// after it closes.
		finish();
	}

	private void toggleWifi(final int times, long periodSeconds) {
		final Timer timer = new Timer("wifi-toggler");
		final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		// With zero initial delay the first toggle happens at once and then once per period; the
		// task cancels its own timer after the given count.
		timer.scheduleAtFixedRate(new TimerTask() {
			int count = 0;
			// Read when the task is created, before the first run flips it, so the last step can
			// restore the state the device started in.
			boolean originallyEnabled = wifiManager.isWifiEnabled();

			@Override
			public void run() {
				boolean enabled = !wifiManager.isWifiEnabled();
				wifiManager.setWifiEnabled(enabled);
				count++;

				if (count >= times) {
					timer.cancel();
					wifiManager.setWifiEnabled(originallyEnabled);
					Logger2.debug("Toggle wifi finished, returning to original state - enabled: %s", originallyEnabled);
				} else {
					Logger2.debug("Toggle wifi %s/%s - enabled: %s", count, times, enabled);
				}
			}
		}, 0, periodSeconds * 1000);
	}

	private static File copyStream(InputStream input, String fileName) throws IOException {
		File result = new File(fileName);
		// Both streams are resources here, so the caller's input stream is closed as well, even
		// when copying fails.
		try (InputStream in = input; OutputStream output = new FileOutputStream(result)) {
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) > 0) {
				output.write(buffer, 0, length);
			}
		}

		return result;
	}

	private static void sendTestMessage(String conversationId, int messageNum) {
		final Conversation conversation = ConversationCache.getInstance().getConversation(conversationId);
		String fileName = AudioFileManager.getInstance().getAudioFileName(conversationId).getAbsolutePath();
		Context ctx = AppContextHolder.getContext();

		try {
			InputStream input = ctx.getAssets().open("rr_v3.wav");
			copyStream(input, fileName);

			// Every message reuses the same bundled asset, and its text is the number followed by
			// ":00", so message 3 carries "3:00".
			Message message = MessageHelper.createTextMessage(fileName, conversation, Integer.toString(messageNum) + ":00");
			SenderMessage senderMessage = new SenderMessage(message);

			SenderMessageDispatcher.dispatch(new CreatedHandler(), senderMessage);

			MessageWorkflow.uploadAudioFile(senderMessage);

			// Steps run in order: created handler, audio upload, then sending only if the state
			// reached MEDIA_FILES_UPLOADED; otherwise the message is logged and skipped.
			if (senderMessage.getState() == SenderMessageState.MEDIA_FILES_UPLOADED) {
				MessageHelper.sendMessage(senderMessage);
			} else {
				Logger2.warn("failed to upload media files");
			}
		} catch (IOException e) {
			Logger2.error(e);
		}
	}

	private static void startSendingInThread(final String conversationId, final int numMessages, final long periodSeconds) {
		new Thread(() -> sendMessages(numMessages, conversationId, periodSeconds)).start();
	}

	private static void sendMessages(int numMessages, String conversationId, long periodSeconds) {
		for (int i = 0; i < numMessages; i++) {
			Logger2.debug("Sending test message %s %s/%s", conversationId, i, numMessages);
			// messages are numbered from 1
			sendTestMessage(conversationId, i + 1);

			try {
				// The pause also follows the last message, so n messages take about n periods; an
				// interrupt ends the loop early.
				Thread.sleep(1000 * periodSeconds);
			} catch (InterruptedException e) {
				Logger2.error(e);
				break;
			}
		}

		Logger2.debug("Done sending test messages %s, messages sent: %s", conversationId, numMessages);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent lets openSearch read the new conversation id through
		// getIntent.
		setIntent(intent);
		openSearch();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		// Only the toolbar home button is handled, yet every item is reported as consumed by
		// returning true.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
	}

}
