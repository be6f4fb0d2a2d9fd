/*
 * Shows how to use the ring. Its done button stores that the first launch is over, then brings up
 * MainActivity and closes this screen.
 */
package com.selretro.orii.tutorial.use;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.selretro.orii.R;
import com.selretro.orii.main.MainActivity;
import com.selretro.orii.manager.AppManager;

/**
 * The last tutorial screen: how to use the ring. Its done button ends the first launch and returns
 * to MainActivity.
 */
public class OriiUseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orii_use);

        Button doneButton = (Button) findViewById(R.id.use_done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written before leaving, so a later start of the app reads first
                // launch as over.
                AppManager.getDatabase().setFirstLaunch(false);
                Intent intent = new Intent(OriiUseActivity.this, MainActivity.class);
                // With CLEAR_TOP, an existing MainActivity in the task has the screens above it
                // finished instead of getting a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Closes this screen as well, in case no MainActivity was below it.
                finish();
            }
        });
    }
}
