/*
 * Shows the splash layout, then after 2000 ms reads a book id and two flags from the launching
 * intent, passes them to BookManager's click-read opener and finishes itself. The back key does
 * nothing, so the user cannot leave during the delay.
 */
package com.valletix.jalrorix.book;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valletix.jalrorix.R;

import jalrorix.booksdk.BookManager;

/**
 * 启动页，延时后打开课本
 */
public class RenjiaoSplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_renjiao_splash);
        View view = findViewById(R.id.splash);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                openBook();
            }
        }, 2000);
    }

    private void openBook() {
        Intent intent = getIntent();
        String publishBookid = intent.getStringExtra("publish_bookid");
        boolean locked = intent.getBooleanExtra("experience", false);
        boolean eval = intent.getBooleanExtra("evaluation", false);
        // The evaluation flag fills both of the last two arguments, and "experience" is passed as
        // the locked flag.
        BookManager.getInstance().openClickRead(this, publishBookid, locked, eval, eval);
        finish();
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }
}
