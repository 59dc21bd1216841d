/*
 * Android activity that shows a splash logo at once and builds the game controller on a background
 * thread. onCreate picks an image context by SDK level, places the rotated board frame with its ad
 * banner and the panel view in an absolute layout, then starts itself as the loader thread. run
 * loads resources, creates the GameController, drops the splash references, and starts the game
 * and a periodic tick task. The lifecycle hooks recreate the ad view across pause and resume, and
 * pass save, redraw and stop to the controller once it exists.
 */
package com.obvora.chess;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

import com.admob.android.ads.AdView;
import com.admob.android.ads.ar;
import com.obvora.chess.view.BoardLayout;
import com.obvora.chess.view.RotatedBoardFrame;
import com.obvora.movelist.AndroidImageContext;
import com.obvora.movelist.ImageContext;
import com.obvora.lib.ui.LegacyImageContext;
import com.obvora.movelist.Size;
import com.obvora.ui.base.PanelView;

import java.io.InputStream;
import java.util.Timer;

public class Launcher extends Activity implements ar, Runnable {

	private Bundle savedState;
	private GameController controller;
	private AbsoluteLayout rootLayout;
	private PanelView gameView;
	private SplashLayer splashLayer;
	private ImageContext imageContext;
	private Bitmap logoBitmap;
	private Thread loaderThread;
	private RotatedBoardFrame boardContainer;
	AdView adView;
	
	private AdView createAdView()
	{
		final AdView adView = new AdView(this);
		adView.setBackgroundColor(0xff000000);
		adView.a(0xffffffff);
		adView.b(0xffffff80);
		adView.a("chess checkers board multiplayer online game strategy brain android play");
		com.admob.android.ads.ad.a(new String[] {"emulator"});
		adView.a(this);
		return adView;
	}
	
    @Override
    public void onCreate(Bundle bundle) 
    {
        super.onCreate(bundle);
        
        // get display parameters
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Size dsize = new Size(wm.getDefaultDisplay().getWidth(), wm.getDefaultDisplay().getHeight());

        // Build.VERSION.SDK is a string, and if it does not parse the level falls back to 1, which
        // selects the legacy image context.
        int sdkVersion;
        try { sdkVersion = Integer.parseInt(Build.VERSION.SDK); }
        catch(Exception e) { sdkVersion = 1; }        
        if (sdkVersion>=4)
        	imageContext = new AndroidImageContext(this, new Timer(), dsize);
        else
        	imageContext = new LegacyImageContext(this, new Timer(), dsize);

        gameView = new PanelView(this, imageContext);
        
        // show splash screen with logo while base ui resources are loaded        
        InputStream bis = getResources().openRawResource(imageContext.screenSize.width>=800? R.raw.logo480 : R.raw.logo);
        logoBitmap = imageContext.decodeBitmap(bis);
        splashLayer = new SplashLayer(gameView, logoBitmap);
        gameView.setMainPanel(splashLayer);
        
        boardContainer = new RotatedBoardFrame(this, imageContext);
        boardContainer.setBackgroundColor(0xff000000);
        
        adView = createAdView();
        boardContainer.addView(adView);
        
        rootLayout = new BoardLayout(imageContext.activity, imageContext);
        rootLayout.setBackgroundColor(0xff000000);
        // Sizes are in density-independent units, so at density 1.5 the board is 480 px and the
        // control strip 72 px.
        int boardDim = (int)(320*imageContext.density);
        int controlDim =(int)(48*imageContext.density);
        int screenWidth = imageContext.screenSize.width;
        int screenHeight = imageContext.screenSize.height;
        
        // The negative x of -(boardDim-controlDim) leaves only a controlDim-wide strip of the
        // board frame on screen, centred vertically; at density 1.5 on an 800-pixel-high screen it
        // sits at x=-408, y=160.
        rootLayout.addView(boardContainer, new AbsoluteLayout.LayoutParams(boardDim, boardDim, -(boardDim-controlDim), (screenHeight-boardDim)/2));
        // x=(controlDim+screenWidth-width)/2 centres the panel view in the span between the
        // visible board strip and the right screen edge, with its top at 0.
        rootLayout.addView(gameView, new AbsoluteLayout.LayoutParams(gameView.computeWidth(), gameView.computeHeight(), (controlDim+screenWidth-gameView.computeWidth())/2, 0));
        setContentView(rootLayout);
        
        // The bundle is kept for the loader thread, which passes it to the GameController.
        savedState = bundle;
        loaderThread = new Thread(this);
        loaderThread.start();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // controller stays null until the loader thread has built it, so every lifecycle hook
        // checks for null.
        if (controller!=null)
        	controller.stopSession();
    }

    @Override
    protected void onPause() 
    {
        super.onPause();
        // The ad view is thrown away on pause; onResume rebuilds it because adView is null.
        boardContainer.removeAllViews();        
        adView = null;
        if (controller!=null)
        	controller.saveState();        
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (adView==null)
        {
        	adView = createAdView();
        	boardContainer.addView(adView);
        }
        if (controller!=null)
        	controller.redrawAll();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
    }
    
	/**
	 * Runs on the loader thread. After a 500 ms wait it loads resources and builds the controller.
	 * It then clears the activity's splash panel and logo references, asks for a collection, and
	 * starts the controller.
	 */
	@Override
	public synchronized void run()
	{
		loaderThread = null;
        try {Thread.sleep(500);} catch(Exception e){}
        imageContext.loadResources();
        controller = new GameController(imageContext, gameView, logoBitmap, savedState);
        splashLayer=null;
        logoBitmap=null;
        System.gc();
        try {Thread.sleep(400);} catch(Exception e){}
        controller.start();
        
        LauncherTickTask launcherTickTask = new LauncherTickTask(this);
    	// The tick task first runs 30 s after start and then every 60 s on the image context's
    	// timer.
    	imageContext.timer.schedule(launcherTickTask, 30000, 60000);
	}
}
