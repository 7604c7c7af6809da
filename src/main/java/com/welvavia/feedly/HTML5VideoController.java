package com.welvavia.feedly;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONObject;

/**
 * The video controller holds the view for a full-screen HTML5 video.  The video comes in as a separate view
 * that is added to our layout.  When the controller finishes, the video view is removed again.
 */
public class HTML5VideoController extends Controller
{ 
	
	public interface FinishCallback 
	{ 
		public void onFinished();
	}
	
	private WebView fWebview;
	private View fView;
	/**
	 * Guards finish so the video view is removed and the callback runs only once, even if both
	 * pause and finish call it.
	 */
	private boolean fInProgress;
	private FinishCallback fCallback;
	
	
	
	public HTML5VideoController()
	{
		fLog.i("video init");
	}
		
	
	
	public void init(WebView theWebview, View theView, FinishCallback theCallback)
	{
		fWebview = theWebview;
		fView = theView;
		fCallback = theCallback;
		fInProgress = true;
	}
	
	
	@Override
	public void buildView()
	{
		super.buildView();
		fLog.i("video build view");

		setContentView(R.layout.video);
		
		// the video view fills the layout, centered
		FrameLayout mainLayout = (FrameLayout) getView().findViewById(R.id.videoMain);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER);
		
		// fView is owned by the web view; it is only borrowed here and removed again in finish.
		mainLayout.addView(fView, params);
		
		// Touches are consumed so they never reach views beneath the full-screen video.
		getView().setOnTouchListener
		(
			new View.OnTouchListener() 
            {
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Eat it
                    return true;
                }
            }
        );
	}
	
	
	@Override
	public void finish(JSONObject theRehydrate)
	{
		if (fInProgress)
		{
			fInProgress = false;
			
			fLog.i("video finishing");
			try
			{
				// The argument false clears the cache in memory only, leaving files on disk.
				fWebview.clearCache(false);
			}
			catch(Exception e)
			{
				// clearing the cache is best effort
			}
			
			FrameLayout mainLayout = (FrameLayout) getView().findViewById(R.id.videoMain);
			mainLayout.removeView(fView);
			
			// The callback runs after the view is removed and before the base finish.
			if (fCallback != null)
				fCallback.onFinished();
			super.finish(null);
		}
		else
		{
			fLog.w("redundant finish call!");
		}
	}
	
	
	/**
	 * Pausing ends the video
	 */
	@Override
	public void onPause()
	{
		finish(null);
	}
	
	
	@Override
	protected boolean handlesBack()
	{
		// Back is handled here, so it is never passed on to the activity.
		return true;
	}
}
