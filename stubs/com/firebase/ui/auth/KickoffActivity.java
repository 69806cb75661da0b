// Stand-in for FirebaseUI Auth's sign-in screen (com.firebase.ui.auth.KickoffActivity of
// firebase-ui-auth 3.x, not served here) for the phone provider. The real screen verifies the number
// with an SMS code through Firebase, which cannot be reached from this machine: this one asks for the
// phone number, signs it in with FirebaseAuth (a stand-in too) and returns RESULT_OK; Back returns
// RESULT_CANCELED, as the real screen does. It answers AuthUI's sign-in intent (action
// AuthUI.ACTION_SIGN_IN, declared in the app's manifest) and applies the theme the intent carries.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class KickoffActivity extends Activity {
    private EditText phoneInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(AuthUI.EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        phoneInput = new EditText(this);
        phoneInput.setId(android.R.id.input);
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneInput.setHint("Phone number, e.g. +14155550100");
        layout.addView(phoneInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Button verify = new Button(this);
        verify.setId(android.R.id.button1);
        verify.setText("Verify phone number");
        verify.setOnClickListener(v -> onVerify());
        layout.addView(verify, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    private void onVerify() {
        String number = phoneInput.getText().toString().trim();
        if (number.isEmpty()) {
            phoneInput.setError("Enter your phone number");
            return;
        }
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser(number));
        setResult(RESULT_OK);
        finish();
    }
}
