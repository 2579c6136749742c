/*
 * Walks a first-time user through swipeable welcome pages, clears the first-run flag, and starts
 * MainActivity when the start button is pressed. initViews gives each ScrollLayout page an
 * indicator dot and registers this activity both as the page-change callback and as the button
 * listener. onStateChanged then moves the disabled, current-page dot as pages change. LaunchTask
 * reads the "mifi_firstinstall" flag written here to decide whether to show these pages again.
 */
package com.valmerix.mifi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class FirstInstallActivity extends Activity implements View.OnClickListener, IntCallback {

    private RelativeLayout welcomePage1, welcomePage2, welcomePage3;
    private ScrollLayout scrollLayout;
    private LinearLayout pointLayout;
    private ImageView [] pointViews;
    private Button startButton;
    private int pageCount;
    private int currentPage;


    public void initViews() {

	setContentView(R.layout.firstwelcome);

	welcomePage1 = (RelativeLayout) findViewById(R.id.scrollLayout_welcome1);
    welcomePage1.setBackgroundDrawable(new BitmapDrawable(ResourceUtil.loadBitmap(R.drawable.welcome1)));

	welcomePage2 = (RelativeLayout) findViewById(R.id.scrollLayout_welcome2);
	welcomePage2.setBackgroundDrawable(new BitmapDrawable(ResourceUtil.loadBitmap(R.drawable.welcome2)));

	welcomePage3 = (RelativeLayout) findViewById(R.id.scrollLayout_welcome3);
    welcomePage3.setBackgroundDrawable(new BitmapDrawable(ResourceUtil.loadBitmap(R.drawable.welcome3)));



	pointLayout = (LinearLayout) findViewById(R.id.pointLayout);

	scrollLayout = (ScrollLayout) findViewById(R.id.scrollLayout);	

	startButton = (Button) findViewById(R.id.startBtn);
	
	// The page count comes from ScrollLayout's children, so pointLayout must hold at least that
	// many ImageView children, or getChildAt returns null and the loop throws.
	pageCount = scrollLayout.getChildCount();
	
	pointViews = new ImageView[pageCount];
	for (int i = 0; i < pageCount; i++) {	
	    pointViews[i] = (ImageView) pointLayout.getChildAt(i);
	    pointViews[i].setEnabled(true);
	    pointViews[i].setTag(i);
	}
	
	currentPage = 0;	
	// A disabled dot marks the current page, and every other dot stays enabled.
	pointViews[currentPage].setEnabled(false);
	scrollLayout.setOnViewChangeListener(this);

	startButton.setOnClickListener(this);
    }
 
    @Override
    public void onStateChanged(int state) {

	// Out-of-range indexes and repeats of the current page are ignored; with three pages, moving
	// from 0 to 2 re-enables dot 0 and disables dot 2.
	if( state >= 0 && state <= (pageCount-1) && currentPage != state ) {	

	    pointViews[currentPage].setEnabled(true);	
	    pointViews[state].setEnabled(false);		
	    currentPage = state;
	}
    }

    @Override
    public void onClick(View view) {

	if(view.getId() == R.id.startBtn) {	    
	    startActivity(new Intent(FirstInstallActivity.this, MainActivity.class)); 
	    this.overridePendingTransition(R.anim.fade, R.anim.hold);
	    // Finishing removes the welcome pages from the back stack, so Back in MainActivity does
	    // not return here.
	    finish();
	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	initViews();

    // The flag is cleared as soon as the pages are shown, not when the start button is pressed, so
    // leaving early still skips the pages on the next launch.
    SharedPreferences.Editor prefedit = getSharedPreferences("mifiparams", MODE_PRIVATE).edit();
    prefedit.putBoolean("mifi_firstinstall", false);
    prefedit.commit();    	
    }
}
