/*
 * Animated view that fades and shrinks a screenshot of the old page while the new page's layout
 * slides in from one side. create wires the two layouts, the size and the listener, and
 * setOldImage supplies the bitmap that onDraw paints. startTransition places the new layout one
 * width off-screen and runs runAnimation on a background thread. Each step of that thread posts a
 * runnable to the new layout, which updates the shared fields dimalpha and dst1, invalidates this
 * view and moves the layout. A final main-looper runnable enables the layout, calls
 * transitionFinished and recycles the old image.
 */
package com.alvovan.lib.newdrawing.shapes.drawers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alvovan.lib.newdrawing.player.PlayGameView;
import com.alvovan.lib.utils.LogUtils;
import com.alvovan.lib.views.GifLayerFrameLayout;

/**
 * View that draw the old page and new page's layout sliding in
 */
public class NextPageTransitionDrawer extends View 
{
	private static final String TAG = "NextPageTransitionDrawer";
	/**
	 * src1 is the whole old image and dst1 is where onDraw places it; dst1 is narrowed by the
	 * shrink inset on each step.
	 */
	Rect dst1, dst2,src1,src2;
	Paint paint1, paint2;
	
	private Bitmap oldimage;
	private TransitionDrawerInterface listener;
	
	/**
	 * The size given to create; it sets the slide distance, while the shrink inset uses the view's
	 * measured width.
	 */
	int height, width;
	
	private GifLayerFrameLayout oldlayout;
	private GifLayerFrameLayout newLayout;
	
	/**
	 * Alpha for the old image; it starts at 0, so nothing visible is drawn before the first step
	 * runs.
	 */
	int dimalpha = 0;
	
	// while false, the image view visibility still has to be switched during drawing
	boolean presetup = false;
	
	public interface TransitionDrawerInterface
	{
		public void transitionFinished(NextPageTransitionDrawer drawer);
		public int getWidth();
	}
	
	private NextPageTransitionDrawer(Context context) 
	{
		super(context);
	}
	

	/**
	 * create a transition animation
	 * @param listener - will give a callback .transitionFinished() 
	 */
	public static NextPageTransitionDrawer create(Context context,GifLayerFrameLayout layout1,GifLayerFrameLayout layout2, TransitionDrawerInterface listener,int width,int height)
	{
		NextPageTransitionDrawer drawer = new NextPageTransitionDrawer(context);
		
		drawer.oldlayout = layout1;
		drawer.newLayout = layout2;
		
		drawer.src1 = new Rect(0, 0, width, height);
		drawer.src2 = new Rect(0, 0, width, height);
		
		drawer.dst1 = new Rect(0, 0, width, height);
		drawer.dst2 = new Rect(0, 0, width, height);
		
		drawer.listener = listener;
		
		drawer.paint1 = new Paint();
		drawer.paint2 = new Paint();
		
		drawer.width = width;
		drawer.height = height;
		
		return drawer;
  	}
	
	/**
	 * screenshot of a view (layout)
	 */
	public static Bitmap capture(View v,int width,int height) 
	{
		
	      // Returns null when there is no view or when the bitmap cannot be allocated, so callers
	      // must handle a missing screenshot.
	      if ( v == null )
	         return null;
	      
	      try 
	      {
	         return renderBitmap( v , width, height);
	      }
	      catch (OutOfMemoryError e) {
	         return null;
	      }
		
	}
	
	public void setOldImage(Bitmap oldimage)
	{
		this.oldimage = oldimage;
	}
	
	public void startTransition(PlayGameView playgameview, Context context,final boolean fromRight)
	{
		this.setWillNotDraw(false);
		
		// The new layout starts one full width off-screen: on the right when fromRight, on the
		// left otherwise. The loop then slides it to x = 0.
		newLayout.setX(fromRight?width:0-width);
		
		newLayout.setVisibility(VISIBLE);
		newLayout.bringToFront();
		// Makes the first posted step hide the old layout's ImageView children before anything
		// moves.
		this.presetup = false;
				
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				runAnimation(fromRight);
			}
		}).start();
		
	}
	
	private void runAnimation(final boolean fromRight)
	{
		
		int j = 0;
		// Without an old layout the loop starts near the end: i = 252 and 255 give just two steps,
		// so the new page jumps almost straight into place. From 0 the loop makes 86 steps of 3.
		if(oldlayout == null )j = 252;
		else j = 0;
		
		int shrinkPercent = 5;
		
		for(int i=j; i<=255;i+=3)
		{
			// At i = 255 the offset equals width, so the layout ends at x = 0. For example, width
			// 1000 at i = 128 gives offset 501.
			final int offset = (int) ((width/255.0f)*i);
			// The old image's alpha runs from 255 down to 0 as i rises.
			final int alpha = 255-i;
			
			// The old image shrinks inward by up to shrinkPercent percent of the view width on every
			// side. For example, width 1000 at i = 255 gives shrinkInset 50.
			final int shrinkInset = (int) ((getWidth()/100.0f*shrinkPercent/255.0f)*i);

			
			newLayout.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					// Runs once per transition: it makes the new layout visible and hides the old
					// layout's ImageViews, which the fading screenshot replaces.
					if(!presetup)
					{
						
						if(newLayout.getVisibility() != View.VISIBLE)
							newLayout.setVisibility(View.VISIBLE);
						
						if(oldlayout != null)
						{	
							for(int i=0; i<oldlayout.getChildCount();i++)
							{
								if(oldlayout.getChildAt(i) instanceof ImageView)
									oldlayout.getChildAt(i).setVisibility(View.GONE);
							}
						}
						
					}
					
					dimalpha = alpha;
					dst1.set(shrinkInset, shrinkInset, getWidth()-shrinkInset, getHeight()-shrinkInset);
					NextPageTransitionDrawer.this.invalidate();

					
					presetup = true;
					
					if(fromRight)
						newLayout.setX(width-offset);
					else 
						newLayout.setX(0-width+offset);
				}
			});

			try
			{
				// About 7 ms between posted steps sets the speed of the slide.
				Thread.sleep(7);
			}
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		}
		
		// Queued on the main looper after the last step has been posted; kill() clears the
		// listener so that the callback is skipped.
		new Handler(Looper.getMainLooper()).post(new Runnable() 
		{
			@Override
			public void run() 
			{
				
				newLayout.setEnabled(true);
				
				LogUtils.log("animation finished, visibility is " + newLayout.getVisibility());
				
				if(listener != null)listener.transitionFinished(NextPageTransitionDrawer.this);
				
				
				if(oldimage != null )
				{
					// The bitmap is recycled after the callback, and onDraw checks isRecycled
					// before drawing.
					oldimage.recycle();
					oldimage = null;
				}
				
			}
		});
	}
	
	private static Bitmap renderBitmap(final View v, int w, int h) 
	{
		
		// Draws the view into a new ARGB_8888 bitmap of the requested size, not the view's own
		// size.
		Bitmap returnedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(returnedBitmap);
		v.setDrawingCacheEnabled(true);
		
		v.buildDrawingCache();
		
		v.draw(c);
		
		v.setDrawingCacheEnabled(false);
		
		v.destroyDrawingCache();
		
		return returnedBitmap;
	}
	
	public void removeAllViews()
	{
		if(getParent() instanceof ViewGroup)
		{
			((ViewGroup)getParent()).removeView(this);
		}
	}

	public void addAllViews(ViewGroup vgroup) 
	{
		vgroup.addView(this);
		
		FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		setLayoutParams(lps);
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{
		if(oldimage == null || oldimage.isRecycled())return;

		paint1.setAlpha(dimalpha);
		
		canvas.drawBitmap(oldimage, src1, dst1, paint1);
	}

	public void kill()
	{
		listener = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch that reaches this view while it is on screen.
		return true;
	}

	
}
