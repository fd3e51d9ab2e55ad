/*
 * Shows the static terms and conditions screen from the activity_terms layout, with no logic of
 * its own.
 */
package com.telvorio.appointikg;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class TermsAndConditions extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
    }
}
