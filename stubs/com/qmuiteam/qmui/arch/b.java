// Stand-in for QMUI's arch module (not served by any registry): the activity base, an AppCompatActivity
// whose content sits in a SwipeBackLayout.
package com.qmuiteam.qmui.arch;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public abstract class b extends AppCompatActivity {
    @Override
    public void setContentView(int layoutResID) {
        setContentView(LayoutInflater.from(this).inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        SwipeBackLayout layout = new SwipeBackLayout(this);
        layout.addView(view);
        super.setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        doOnBackPressed();
    }

    /** What the back key does; by default it closes the activity. */
    protected void doOnBackPressed() {
        super.onBackPressed();
    }
}
