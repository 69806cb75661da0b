/*
 * Reads a profile name, registers the user on a worker thread, then opens the main screen and
 * closes itself. A button click runs onRegister, which checks the name on the main thread and
 * hands register to TaskRunner's background pool. On success register hops back to the main thread
 * to start MainActivity. On failure it logs and shows a toast, leaving the screen open.
 */
package ai.pop.talk;

import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.model.User;
import ai.pop.talk.utils.ChatUiUtils;
import ai.pop.talk.utils.UserUtils;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.EditText;

import java.io.IOException;

import logging.core.Logger2;

/**
 * The last onboarding step: the user gives a profile name, the user is posted to the backend and
 * saved as registered, then the main screen opens.
 */
public class RegisterActivity extends AppCompatActivity {

    private EditText nameInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        nameInput = findViewById(R.id.register_name);
        findViewById(R.id.register_button).setOnClickListener(v -> onRegister());
    }

    /**
     * The name is trimmed first, so input of only spaces counts as empty: it gets the hint as an
     * error and no work starts.
     */
    private void onRegister() {
        String name = nameInput.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            nameInput.setError(getString(R.string.register_name_hint));
            return;
        }
        TaskRunner.execute("register user details", () -> register(name));
    }

    /**
     * Runs on a background worker. The user is saved as registered only after updateUserDetails
     * returns, so a failure leaves nothing stored and the user can tap again.
     */
    private void register(String name) {
        try {
            User user = UserUtils.updateUserDetails(UserUtils.buildUser(name));
            UserUtils.saveRegisteredUser(name, user);
            // Starting the next activity and finishing must happen on the main thread, and this
            // code runs on a worker.
            TaskRunner.runOnMainThread("open main screen", this::openMainScreen);
        } catch (IOException | RuntimeException e) {
            Logger2.error(e, "registration failed");
            ChatUiUtils.showToast(getString(R.string.register_failed));
        }
    }

    private void openMainScreen() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
