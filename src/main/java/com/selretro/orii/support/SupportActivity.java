package com.selretro.orii.support;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.selretro.orii.R;

/**
 * The FAQ: questions and answers shown as text in a scrolling layout.
 */
public class SupportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
    }
}
