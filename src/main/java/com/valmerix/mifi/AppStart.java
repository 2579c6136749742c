/*
 * Shows a full-screen splash image with no title bar, then after three seconds hands control to
 * LaunchTask, which opens the next screen and finishes this activity.
 */
package com.valmerix.mifi;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;

public class AppStart extends Activity
{
    private ImageView welcomeImage;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The title bar has to be turned off before setContentView, because the framework rejects
        // window feature requests made after content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.appstart);
        
        welcomeImage = (ImageView)findViewById(R.id.welcomeimg);
        welcomeImage.setBackgroundDrawable(new BitmapDrawable(ResourceUtil.loadBitmap(R.drawable.welcome)));
        
        new Handler().postDelayed(new LaunchTask(this), 3000);
    }
}
