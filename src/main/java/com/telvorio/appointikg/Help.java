package com.telvorio.appointikg;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a short help text, opened from the main menu. Its link opens the terms screen.
 */
public class Help extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        TextView termsLink = findViewById(R.id.terms_link);
        termsLink.setOnClickListener(v -> startActivity(new Intent(Help.this, TermsAndConditions.class)));
    }
}
