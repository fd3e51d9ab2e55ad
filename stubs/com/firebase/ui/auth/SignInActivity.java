// Stand-in for FirebaseUI's sign-in screens (com.firebase.ui.auth): a name and an e-mail are typed, "Sign in" signs
// that user in to the FirebaseAuth stand-in and returns RESULT_OK; Back returns RESULT_CANCELED.
// Ids: name android.R.id.text1, e-mail android.R.id.text2, button android.R.id.button1.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Builds its form in code, with no layout resource; the logo is shown only when the intent carries
 * a nonzero resource id.
 */
public class SignInActivity extends Activity {
    static final String EXTRA_LOGO = "logo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int logo = getIntent().getIntExtra(EXTRA_LOGO, 0);
        if (logo != 0) {
            ImageView logoView = new ImageView(this);
            logoView.setImageResource(logo);
            layout.addView(logoView);
        }
        EditText nameView = new EditText(this);
        nameView.setId(android.R.id.text1);
        nameView.setHint("Name");
        layout.addView(nameView);
        EditText emailView = new EditText(this);
        emailView.setId(android.R.id.text2);
        emailView.setHint("E-mail");
        emailView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(emailView);
        Button signInButton = new Button(this);
        signInButton.setId(android.R.id.button1);
        signInButton.setText("Sign in");
        signInButton.setOnClickListener(v -> {
            String email = emailView.getText().toString().trim();
            // Only a blank e-mail keeps the screen open; an empty name is accepted and signed in
            // as it is.
            if (email.isEmpty()) {
                emailView.setError("Enter your e-mail");
                return;
            }
            FirebaseAuth.getInstance().signIn(nameView.getText().toString().trim(), email);
            setResult(RESULT_OK);
            finish();
        });
        layout.addView(signInButton);
        setContentView(layout);
    }
}
