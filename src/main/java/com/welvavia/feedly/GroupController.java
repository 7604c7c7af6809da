/*
 * Wraps the controller's content in a CloseGestureLayout so that a swipe can hide or finish it.
 * buildView creates the layout once and picks the swipe direction from the window style's
 * visibility effect. The style manager is read again on every gesture, so enable flags that change
 * later still apply. A style listener added in init clears the layout's close state after each
 * hide completes, so the view starts untouched when it is shown again.
 */
package com.welvavia.feedly;

import android.view.View;

import com.welvavia.feedly.bridge.Events;
import com.welvavia.feedly.style.IStyleChangedListener;
import com.welvavia.feedly.style.StyleEventType;
import com.welvavia.feedly.style.VisibilityAnimationType;
import com.welvavia.feedly.utils.IEnabled;
import com.welvavia.feedly.utils.Json;
import com.welvavia.feedly.view.CloseGestureLayout;

import org.json.JSONObject;

public class GroupController extends Controller
{
	
	/** View that gets the user gesture, typically no outer view or title bar for this controller */
	private CloseGestureLayout fContentView;
	
	
	@Override
	public void init(String id, Main theMain)
	{
		super.init(id, theMain);
		
		addStyleChangeListener
		(
			new IStyleChangedListener()
			{
				@Override
				public void onStyleChangeComplete(StyleEventType when, View theContentView)
				{
					// The null check covers a hide that completes before buildView has created the
					// layout.
					if (when == StyleEventType.HIDE && fContentView != null)
						fContentView.resetCloseState();
				}
			}
		);
	}


	
	@Override
	public void buildView()
	{
		super.buildView();
		
		// The layout is built only once; later calls keep the close handler set up here.
		if (fContentView == null)
		{
	        fContentView = new CloseGestureLayout(getApplicationContext());
			CloseGestureLayout.CloseDirection close = null;
	        VisibilityAnimationType type = fStyleManager.getWindowStyle().getEffect();
			// Effects not listed here leave close as null, which skips the gesture setup below.
			switch(type)
			{
			case SLIDER:
				close = CloseGestureLayout.CloseDirection.RIGHT;
				break;
			case SLIDE_UP:
				close = CloseGestureLayout.CloseDirection.BOTTOM;
				break;
			case SLIDE_DOWN:
				close = CloseGestureLayout.CloseDirection.TOP;
				break;
			case SLIDE_RIGHT:
				close = CloseGestureLayout.CloseDirection.LEFT;
				break;
			case SLIDE_LEFT:
				close = CloseGestureLayout.CloseDirection.RIGHT;
				break;					
			}
			if (close != null)
			{
				fContentView.setGivenName(getGivenName());
				fContentView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				fContentView.setBackgroundResource(android.R.color.transparent);
				fContentView.setCloseDirection(close);
				fContentView.setUseChildEdgeDetection(false);
				fContentView.setEnabled(new IEnabled(){
						@Override
						public <T> boolean isEnabled(T event) 
						{
							// Checked per event against the current window style, so the gesture
							// turns on or off without rebuilding the view.
							return fStyleManager.getWindowStyle().getHideGestureEnabled() || fStyleManager.getWindowStyle().getCloseGestureEnabled();
						}});
				fContentView.setCloseHandler
				(
					new CloseGestureLayout.CloseHandler()
					{
						@Override
						public void onBeginGesture()
						{
							onappeventGrouped(Events.WM_GESTURE_START);
						}
						
						
						@Override
						public boolean close(float distance)
						{
							// The distance is compared in dp, so the threshold is the same across
							// screen densities; a swipe that converts to 80 dp passes, and exactly
							// 70 dp does not.
							boolean bThresholdPassed = Utils.pixelsToDp(distance) > 70; 
								
							if (bThresholdPassed)
							{
								// Hiding wins when both gestures are enabled, and finish runs only
								// when hide is off; either call gets a payload with gesture set to
								// true.
								if (fStyleManager.getWindowStyle().getHideGestureEnabled())
								{
									JSONObject object = Json.parse("{\"gesture\":true}");
									hide(object);
								}
								else if (fStyleManager.getWindowStyle().getCloseGestureEnabled())
								{
									JSONObject object = Json.parse("{\"gesture\":true}");
									finish(object);
								}
							}
							return bThresholdPassed;
						}
						
						
						@Override
						public void onEndGesture()
						{
						}
					}
				);				
			}
			else
			{
				fLog.w("close gesture enabled but not using slide animation. close gesture disabled");
			}
			// Runs even when the gesture was not configured, so the layout always becomes the
			// content view.
			setContentView(fContentView);
		}
	}
}
