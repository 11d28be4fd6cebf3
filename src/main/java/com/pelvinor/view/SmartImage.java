/*
 * An ImageView that fits a bitmap into its measured bounds through an image matrix, then lets the
 * user pinch or double-tap to zoom, pan the zoomed image within clamped limits, swipe sideways to
 * dismiss it and fling upward to open the upload screen. One touch listener passes each event
 * first to a GestureDetector (down, scroll, fling, double tap) and a ScaleGestureDetector (pinch),
 * then runs its own down/move/up handling. All of them read and change the same matrix, the mode
 * field, curZoom and the maxScroll limits. onMeasure and fitBitmap compute the fit scale,
 * centering offsets and scroll limits that the pan and zoom code clamp against. When a swipe ends,
 * animation listeners hide layouts of the host activity or start the Upload activity.
 */
package com.pelvinor.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvinor.ContentActivity;
import com.pelvinor.DragActivity;
import com.pelvinor.R;
import com.pelvinor.main.Main;
import com.pelvinor.main.Upload;
import com.pelvinor.utility.Logger;
import com.pelvinor.utility.UiHelper;

/**This class is to override setOnTouch listener for single/double tap of the image view
 */
@SuppressLint("NewApi")
public class SmartImage extends ImageView
{

    // Matrices that will be used to fit image
    Matrix matrix = new Matrix();
    
    // Context of the class
    Context context;
    // activity is the general for DragActivity, ContentActivity..etc.. It can call and toggle visibility of overlay views in activity layout
    Activity activity;
    
    // ScaleGestureDetector will be used to detect pinch zooming
    ScaleGestureDetector SGD;

    
    // NONE=0, DRAG=1, ZOOM=2, DRAG_ZOOM=3
    int mode = NONE;
    // use this variable as pointers for zoomed image
    float maxScrollX, maxScrollY;
    /**
     * Previous touch position; each DRAG_ZOOM move pans by the distance from here to the current
     * point, then moves this point forward.
     */
    PointF last = new PointF();
    /**
     * Touch-down position; on ACTION_UP a movement under 3 px on both axes counts as a tap and
     * calls performClick.
     */
    PointF down_point = new PointF(); // to check for single tap event using any scale

    // current zoom information
    float minZoom = 1.f, maxZoom = 2.f;
    /**
     * Zoom relative to the fitted scale, kept between minZoom and maxZoom by onScale; several
     * checks compare it exactly to 1, the value of minZoom.
     */
    float curZoom = 1.f;
    
    // GestureDetector for detecting double tap, fling and scroll
    private GestureDetector mGesturedetector;
    /**
     * Receives down, scroll, fling and double-tap callbacks from mGesturedetector.
     */
    private GestureListener mGestureListener;

    // originalImageWidth and originalImageHeight are the loaded image bounds 
    // the rest floats are pointers for distance projections from original to currently scaled image 
    float offsetX, offsetY,originalImageWidth,originalImageHeight;
    // those are present image view dimensions
    float vWidth , vHeight;
    // last measured dimensions, used when fitting a bitmap
    private float fitWidth = -1f, fitHeight = -1f;
    // visible image display Width and Height
    float imageDisplayHeight,imageDisplayWidth;
    
    // matrix values to save previous transformed matrix
    float[] fvalues ;
    
    // for swipe activity
    float x_start;
    /**
     * swiped is set once a scroll passes half the view width or a sideways fling fires, and on
     * ACTION_UP it picks animating out over snapping back; swipe_locked is set by an upward fling
     * and blocks the sideways dismissal.
     */
    private boolean swiped = false, swipe_locked = false;
    /**
     * onDown records x_start only while drag_ready is true, so the first down of a gesture cycle
     * fixes the reset point until resetState; onTouch_enabled gates both fling and scroll
     * handling.
     */
    boolean to_drag=false,drag_ready=true,onTouch_enabled=false;
    /**
     * Holds whichever slide-out animation started last; each anim method replaces it.
     */
    private TranslateAnimation upAnim ;
    
    
    /**
     * Constructor 
     * */
    public SmartImage(Context context)
    {
      // Only super is called here, so context, activity, the detectors and the touch listener stay
      // unset; gestures are wired only by the two-argument constructor.
      super(context);
    }
    
    // for swipe activity
    TextView delMsgView_right,delMsgView_left;

    
    /**
     * Constructor 
     * */
    public SmartImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clickable, so that the tap detected in ACTION_UP can go through performClick.
        super.setClickable(true);
        
        this.context = context;
         
        isInEditMode();
        
        // set background to black
        this.setBackgroundColor(Color.BLACK);

        
        // check if getContext is instance of activity
        if(getContext() instanceof Activity){
            // activity stays null when the context is not an Activity; the message views and the
            // hide and upload listeners rely on it.
            this.activity=(Activity)context;
        }
        
        // find the messageTextViews
        if(activity!=null){
            // Looks up both delete-message TextViews once; scroll and reset look them up again
            // while they are null.
            findMessageViews();
        }
   
        // Pinch detection; its listener sets mode to ZOOM and scales the matrix.
        SGD=new ScaleGestureDetector(context,new ScaleListener());
        
        // create gesture listener
        mGestureListener = new GestureListener();
        // create GestureDetector 
        mGesturedetector = new GestureDetector(context, mGestureListener);
        
        // Starting matrix is a one-pixel translation; onMeasure replaces it with the fit scale.
        matrix.setTranslate(1f, 1f);
        // Matrix.getValues writes nine entries, so this array must hold at least nine.
        fvalues = new float[9];
        setImageMatrix(matrix);
        
        // apply matrix as scaling type
        setScaleType(ImageView.ScaleType.MATRIX);
        
        // Every event is handled here and the result is always consumed by returning true, so the
        // view keeps receiving the MOVE and UP events of the gesture.
        setOnTouchListener(new View.OnTouchListener() 
        {
              @Override
              public boolean onTouch(View v, MotionEvent rawEvent) {
                // Clamped pan distances for this event, applied together after the switch.
                float dxScroll =0,dyScroll =0;
                
                // Both detectors run before the switch, so onScaleBegin may already have set mode
                // to ZOOM and onDoubleTap may have changed curZoom and mode for this same event.
                mGesturedetector.onTouchEvent(rawEvent);
                SGD.onTouchEvent(rawEvent);
                
                // The current translation is the image's top-left in view coordinates, used below
                // as the origin for every clamp.
                matrix.getValues(fvalues);
                float x = fvalues[Matrix.MTRANS_X];
                float y = fvalues[Matrix.MTRANS_Y];
                Logger.logWarn("TouchImage", "x="+x+" ,y="+y);

              
                // Get the current coordinates of the touch event.
                PointF curr = new PointF(rawEvent.getX(),rawEvent.getY());

                // getAction() is not masked, so up or down events of a non-first pointer carry
                // index bits and fall to default; only the first pointer's ACTION_POINTER_UP
                // matches below.
                switch (rawEvent.getAction()) {
              // first finger only
              case MotionEvent.ACTION_DOWN:
                  Logger.logWarn("TouchImage", "ACTION_DOWN");
                  last.set(rawEvent.getX(), rawEvent.getY());
                  down_point.set(last);
                  // drag only when the image is zoomed in
                  if(curZoom == 1){
                      mode = DRAG;
                  }
                  else{
                      mode = DRAG_ZOOM;
                  }
                 break;
                 
             case MotionEvent.ACTION_UP:
                 Logger.logWarn("TouchImage", "ACTION_UP");
                 // Snap-back or swipe-out happens only when no pinch or zoomed pan was going on,
                 // or when zoom has returned to 1.
                 if((mode != DRAG_ZOOM && mode != ZOOM) || curZoom == 1){
                     Logger.logWarn("TouchImage", "ACTION_UP mode != DRAG_ZOOM && mode != ZOOM");
                    if(!swiped)
                    resetPosition();
                    else{
                        // swipe_dx comes from the last onScroll as start x minus current x, so a
                        // positive value means the finger moved left and the image leaves to the
                        // left.
                        if(swipe_dx>0){
                            animOutLeft();
                        }else{
                            animOutRight();
                        }
                    }
                 }
                 // Cleared after the up decision, because onDown, onFling and onScroll all test
                 // mode.
                 mode = NONE;
                     
                 // this is single tap event
                 int xDiff = (int) Math.abs(curr.x - down_point.x);
                 int yDiff = (int) Math.abs(curr.y - down_point.y);
                 // A 3 px tolerance on each axis separates a tap from a drag, at any zoom.
                 if (xDiff < 3 && yDiff < 3) {
                     performClick();
                 }
                 break;
                 
              case MotionEvent.ACTION_MOVE:
                  // Panning happens only while zoomed; at minZoom moves are left to onScroll.
                  if (mode == DRAG_ZOOM)
                  {
                      Logger.logWarn("TouchImage", "ACTION_MOVE, DRAG");
                      // x and y are introduced to solve translation conflicts
                      float deltaX = curr.x - last.x, deltaY = curr.y - last.y;
                      // see if scaled image is greater than the size of view
                      float scaleWidth = Math.round(imageDisplayWidth * curZoom);
                      float scaleHeight = Math.round(imageDisplayHeight * curZoom);
                      if (scaleWidth < vWidth) {
                          Logger.logWarn("TouchImage", "ACTION_MOVE, scaleWidth < width");
                          // y must stay within [-maxScrollY, 0]; a move past a bound stops exactly
                          // on it, e.g. y=-10 and deltaY=25 gives dyScroll=10 and y ends at 0.
                          if (y + deltaY > 0){
                              dyScroll= -y;
                          }
                          else if (y + deltaY < -maxScrollY){
                              // With maxScrollY=200, y=-190 and deltaY=-30 the move would reach
                              // -220, so dyScroll=-(−190+200)=-10 and y stops at -200.
                              dyScroll= -(y + maxScrollY);
                          }
                          else
                          {
                              dxScroll =0;
                              dyScroll =deltaY;
                          }  
                          
                          // above is for limiting up and down (y), below for swiping between images (x)
                          float dx = 0;
                          if(dx>0){
                              Logger.logWarn("TouchImage","previous");
                          }else if(dx<0){
                              Logger.logWarn("TouchImage","next");
                          }
                          Logger.logWarn("TouchImage","curr.x="+curr.x+",curr.y="+curr.y+",last.x="+last.x+",last.y"+last.y);

                      }
                      else if (scaleHeight < vHeight) {
                          Logger.logWarn("TouchImage", "ACTION_MOVE, scaleHeight < height");
                          // Same clamp on x within [-maxScrollX, 0]; only horizontal panning
                          // applies in this branch.
                          if (x + deltaX > 0) {
                              Logger.logWarn("TouchImage","previous");
                              dxScroll= -x;
                              deltaY=0;
                          }
                          
                          else if (x + deltaX < -maxScrollX) {
                              dyScroll=0;
                              dxScroll= -(x + maxScrollX);
                              Logger.logWarn("TouchImage","next");
                          }else{
                              dyScroll=0;
                              dxScroll= deltaX;
                          }

                      } else {
                          // The zoomed image covers the view on both axes, so x and y are clamped
                          // independently.
                          Logger.logWarn("TouchImage", "ACTION_MOVE, scaleHeight");
                          // see if image is beyond the boundary of fitted image in context
                          if (x + deltaX > 0) {
                              dxScroll= -x;
                          } else if (x + deltaX < -maxScrollX) {
                              dxScroll= -(x + maxScrollX);
                          }
                          else
                          {
                              dxScroll =deltaX;
                          }
                          
                          if (y + deltaY > 0) {
                              dyScroll= -y;
                          } else if (y + deltaY < -maxScrollY) {
                              dyScroll= -(y + maxScrollY);
                          }
                          else
                          {
                              dyScroll =deltaY;
                          }
                      }

                      // postTranslate adds to the current matrix, so the clamped deltas move the
                      // image relative to where it already is.
                      matrix.postTranslate(dxScroll,dyScroll);
                      // Updated only when a pan was applied, so the next move measures from here.
                      last.set(curr.x, curr.y);
                  }
                 break;
                 
              // Lifting one finger of a pinch changes nothing; mode stays as the pinch left it
              // until ACTION_UP.
              case MotionEvent.ACTION_POINTER_UP:
                  Logger.logWarn("TouchImage", "ACTION_POINTER_UP");
                  break;
              
              default:
                 break;
            }
                // Perform the transformation
                setImageMatrix(matrix);
                invalidate();
              return true;
             }
        });
      
      }
    
    /**
     * Store intrinsic Image dimensions to facilitate touch methods
     * */
    @Override
    public void setImageBitmap(Bitmap bm) {
     
      // A null bitmap keeps the previous dimensions, which the fit code then keeps using.
      super.setImageBitmap(bm);
      if(bm!= null)
      {
          // Intrinsic size, the base for the fit scale and centering offsets in onMeasure and
          // fitBitmap.
          originalImageWidth = bm.getWidth();
          originalImageHeight = bm.getHeight();
      }
    }

    
    /**
     * Sets the bitmap and fits it into the last measured view size
     * */
    public void fitBitmap(Bitmap bm, int canvasWidth, int canvasHeight)
    {
      // Sets the bitmap and then fits it with the dimensions stored by the last onMeasure.
      setImageBitmap(bm);
      
      float scale =1.f;
      
      // With no image size known the scale stays 1 and the offsets become half the view size.
      if(originalImageWidth != 0 && originalImageHeight != 0){
          // use min(width,height) to scale image dimensions in respect to the measured width and height
           scale = Math.min(fitWidth/originalImageWidth, 
                  fitHeight/originalImageHeight);
      }
          // set value to matrix and scale
          matrix.setScale(scale, scale);
          
          // apply to view scale type
          setImageMatrix(matrix);

          // store offsets
          offsetY = fitHeight - originalImageHeight*scale;
          // Offsets are the empty margins left after fitting, halved below so the image is
          // centered; the onMeasure example applies here too.
          offsetX = fitWidth - originalImageWidth *scale;
          
          offsetY /= 2;
          offsetX /= 2;
          
          // While a one-finger swipe is running (DRAG) the display size and scroll limits are left
          // as they are.
          if(mode != DRAG){
              imageDisplayWidth = fitWidth- offsetX *2;
              imageDisplayHeight = fitHeight - offsetY*2;
              // maxScrollX is how far left the zoomed image may move: zoomed view width minus view
              // width minus the zoomed empty margins.
              maxScrollX = fitWidth*curZoom - fitWidth- offsetX *2*curZoom;
              maxScrollY = fitHeight*curZoom - fitHeight- offsetY*2*curZoom;
          }
          
          // translate to cover the origin of the canvas
          matrix.postTranslate(offsetX,offsetY);
          
          // apply translate matrix
          setImageMatrix(matrix);
    }
    
    /**
     * Stores the view dimensions and fits the image, with both sides ratio preserved
     * */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        vWidth = MeasureSpec.getSize(widthMeasureSpec);
        fitWidth=vWidth;

        vHeight = MeasureSpec.getSize(heightMeasureSpec);
        fitHeight=vHeight;
        
        // setScale replaces the whole matrix, so each measure drops gesture pan and zoom, and
        // curZoom returns to minZoom to match.
        float scale =1.f;
        // Zoom starts at minZoom, which keeps the maxScroll values below equal to their minZoom
        // form.
        curZoom = minZoom;
        
        // Fit scale is the smaller ratio so the whole image fits; e.g. a 1080x1920 view and a
        // 2000x1000 bitmap give scale 0.54, a 1080x540 image, offsetX 0 and offsetY
        // (1920-540)/2=690.
        if(originalImageWidth != 0 && originalImageHeight != 0){
            // use min(width,height) to scale image dimensions in respect to view width and height
             scale = Math.min(vWidth/originalImageWidth, 
                    vHeight/originalImageHeight);
        }
            // set value to matrix and scale
            matrix.setScale(scale, scale);
            
            // apply to view scale type
            setImageMatrix(matrix);

            // store offsets
            offsetY = vHeight - originalImageHeight*scale;
            // Margins are halved below so the image sits centered on both axes.
            offsetX = vWidth - originalImageWidth *scale;
            
            offsetY /= 2;
            offsetX /= 2;
            
            // At curZoom 1 this gives maxScrollX = -2*offsetX, e.g. 0 for the example above, so
            // there is nothing to pan until the user zooms.
            if(mode != DRAG){
                imageDisplayWidth = vWidth- offsetX *2;
                imageDisplayHeight = vHeight - offsetY*2;
                maxScrollX = vWidth*curZoom - vWidth- offsetX *2*curZoom;
                // Example: at zoom 2 the 1080-wide view gives maxScrollX = 2160-1080-0 = 1080.
                maxScrollY = vHeight*curZoom - vHeight- offsetY*2*curZoom;
            }
            
            // translate to cover the origin of the canvas
            matrix.postTranslate(offsetX,offsetY);
            
            // apply translate matrix
            setImageMatrix(matrix);

    }
    
    /**
     * Dragging behavior: SINGLE FINGER
     * Zooming
     * swipe to archive
     * */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * Start x minus current x of the running scroll, set in onScroll and read on ACTION_UP to
     * choose the exit side.
     */
    float swipe_dx;
    private static final int DRAG_ZOOM = 3;
    /**
     * Shows the right-hand message fully opaque, slides the view one width left over 200 ms, keeps
     * it there with fillAfter, and calls hideListener at the end.
     */
    private void animOutLeft() {

        delMsgView_right.setTextColor(Color.argb(255, 0, 0, 0));
        upAnim = new TranslateAnimation(0, -vWidth, 0, 0);
        upAnim.setDuration(200);
        upAnim.setFillAfter(true);
        upAnim.setAnimationListener(hideListener);
        startAnimation(upAnim);
    }

    /**
     * Mirror of animOutLeft: the left-hand message and a slide to the right.
     */
    private void animOutRight() {
        delMsgView_left.setTextColor(Color.argb(255, 0, 0, 0));
        upAnim = new TranslateAnimation(0, vWidth, 0, 0);
        upAnim.setDuration(200);
        upAnim.setFillAfter(true);
        upAnim.setAnimationListener(hideListener);
        startAnimation(upAnim);
    }
    
    /**
     * Slides the view one height upward over one second; uploadListener runs when it ends.
     */
    private void animateOutUp() {
 
        upAnim = new TranslateAnimation(0, 0, 0, -vHeight);
        upAnim.setDuration(1000);
        upAnim.setFillAfter(true);
        upAnim.setAnimationListener(uploadListener);
        startAnimation(upAnim);
    }
    
    /**
     * Set touchEnable: enables swipe and fling gestures
     * @param BooleanValue
     */
    public void setOnTouchEnable(boolean BooleanValue){
        // Off until a caller enables it; finishDrag turns it off again.
        onTouch_enabled = BooleanValue;
    }
    /**
     * Opacity of the delete message, 0 to 255, computed in onScroll.
     */
    int textAlpha;
    
    /**
     * Turns pinch steps into matrix scaling, keeps curZoom in range and pulls the image back
     * inside the scroll limits after zooming out.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            Logger.logWarn("listener", "ZOOM");
            // ZOOM makes ACTION_UP skip the swipe decision and makes fling and scroll ignore the
            // gesture.
            mode = ZOOM;
            return true;
        }
      
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
          // set a value to scale factor
          float mScaleFactor = (float)Math.min(
                  Math.max(.95f, detector.getScaleFactor()), 1.05);
          
          // If the clamp below caps curZoom, the factor is recomputed from the old zoom so the
          // matrix lands exactly on the limit, e.g. 1.98*1.05 exceeds 2, so the factor becomes
          // 2/1.98≈1.0101.
          float origScale = curZoom;
          curZoom *= mScaleFactor;
          // keep the zoom between minZoom and maxZoom
          if(curZoom > maxZoom)
          {
            curZoom = maxZoom;
            mScaleFactor = maxZoom / origScale;
          }
          else if(curZoom < minZoom)
          {
            curZoom = minZoom;
            mScaleFactor = minZoom / origScale;
          }
          
                      
          // Limits follow the new zoom so the clamps below and the next pans use current bounds.
          maxScrollX = vWidth*curZoom - vWidth- offsetX *2*curZoom;
          maxScrollY = vHeight*curZoom - vHeight- offsetY*2*curZoom;

          // While the image does not yet fill the view on some axis it scales about the view
          // centre, keeping it centered; otherwise it scales about the pinch focus.
          if(imageDisplayWidth * curZoom <= vWidth || imageDisplayHeight * curZoom <= vHeight) 
          {
              matrix.postScale(mScaleFactor, mScaleFactor, 
                      vWidth/ 2, vHeight/ 2);
              // Only zooming out can open a gap at an edge, so the re-clamp runs only then.
              if(mScaleFactor < 1)
              { 
                  
                matrix.getValues(fvalues);
                float x = fvalues[Matrix.MTRANS_X];
                float y = fvalues[Matrix.MTRANS_Y];

                if(mScaleFactor < 1)
                {
                  
                  // The narrow axis stays centered, so only the other axis is clamped into
                  // [-maxScroll, 0].
                  if( Math.round(imageDisplayWidth * curZoom) < vWidth)
                  {
                      if(y < -maxScrollY)
                          matrix.postTranslate(0, -(y + maxScrollY));
                      else if(y > 0)
                          matrix.postTranslate(0, -y);
                  }
                  else
                  {
                      if(x < -maxScrollX)
                          matrix.postTranslate(-(x + maxScrollX), 0);
                      else if(x > 0)
                          matrix.postTranslate(-x, 0);
                  }
                }
              }

          }
          else
          {
              // Scale image anchored at the focus position
              matrix.postScale(mScaleFactor, mScaleFactor, 
                      detector.getFocusX(), detector.getFocusY());
              
              // see if scaled image displacement goes beyond view
              matrix.getValues(fvalues);
              float x = fvalues[Matrix.MTRANS_X];
              float y = fvalues[Matrix.MTRANS_Y];

              // relocate to new X position under different view width
              if(mScaleFactor < 1)
              {
                  // After a zoom-out about the focus, each axis is pulled back into [-maxScroll,
                  // 0] on its own.
                  if(x < -maxScrollX)
                      matrix.postTranslate(-(x + maxScrollX), 0);
                  else if(x > 0)
                      matrix.postTranslate(-x, 0);
        
                  if(y < -maxScrollY)
                      matrix.postTranslate(0, -(y + maxScrollY));
                  else if(y > 0)
                      matrix.postTranslate(0, -y);
              }
          }
          
          return true;
        }
    }

     /**
      * Handles the one-finger gestures at minZoom: sideways swipe by scroll, dismiss or upload by
      * fling, and toggling zoom by double tap.
      */
     private class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
      @Override
      public boolean onDown(MotionEvent arg0)
      {
          // remember the start x of the image for a later reset
          if(mode != DRAG_ZOOM && mode != ZOOM && drag_ready){
              RectF rect = new RectF();
              matrix.mapRect(rect);
              x_start = rect.left;
              // Locked until resetState, so later downs of the same cycle keep the first start x.
              drag_ready = false;
              Logger.logWarn("gesture", "xStart="+x_start);
          }
          // GestureDetector reports scroll and fling only when onDown returns true.
          return true;
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
      {
          
          // Returns false only for an upward fling that also moved more than 100 px sideways;
          // other flings return true.
          boolean result = true;
          // if the user is zooming, ignore fling events
          if (!( mode == DRAG_ZOOM || mode == ZOOM)) 
            try {
              if(onTouch_enabled){
               // Positive diffY means the finger moved up and positive diffX means it moved left,
               // each measured from the first down event.
               float diffY = e1.getY() - e2.getY();
               float diffX = e1.getX() - e2.getX();
               // An upward fling needs more than 150 px and over 200 px/s vertically; it starts
               // the upload slide unless a sideways swipe already happened, and locks out sideways
               // dismissal.
               if (diffY > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                  if(Math.abs(diffX)>SWIPE_MIN_VELOCITY){
                      result = false;
                  }else{
                    if(!swiped){
                        swipe_locked = true;
                        animateOutUp();
                    }
                  }
               } else if(diffX > 120){
                   if(!swipe_locked){
                       animOutLeft();
                       swiped = true;   
                   }
                   
               }
              else if ((-diffX) > 120 ) {
                  if(!swipe_locked){
                  animOutRight();
                  swiped=true;
                  }
               } else if (diffY > 120 && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
              }
              }
          } catch (Exception e) {
              // nothing
          }
          return result;
      }
      /**
       * Distances in pixels and velocity in pixels per second, compared with the MotionEvent and
       * fling values.
       */
      private static final int SWIPE_MIN_DISTANCE = 150;
      private static final int SWIPE_THRESHOLD_VELOCITY = 200;
      private static final int SWIPE_MIN_VELOCITY = 100;
      

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
      { 
          // do not drag during pinch zoom
          if(mode != DRAG_ZOOM && mode != ZOOM && onTouch_enabled)
          {
              try {
                  Logger.logWarn("gesture", "e1x="+e1.getX()+",e1y="+e1.getY()+",e2x="+e2.getX()+",e2y="+e2.getY()+",e1.getAction="+e1.getAction());
                  
                  matrix.getValues(fvalues);
                  // The image follows the finger only when this step moved under 15 px vertically,
                  // so mostly vertical motion does not drag it sideways.
                  if(Math.abs(distanceY)<15)
                    matrix.postTranslate(-distanceX,0);
                  setImageMatrix(matrix);
                  invalidate();

                  RectF rect = new RectF();
                  matrix.mapRect(rect);
                  float x = rect.left;
                  // Opacity falls as the image moves off, e.g. vWidth 1080 and x=-360 give
                  // (1080-540)/1080=0.5; updates stop once it drops to about 30/255.
                  float alpha =(float) ((vWidth-Math.abs(x)*1.5)/vWidth);
                  if(alpha*255>30){
                      // View.setAlpha(float) exists from API 11; older levels use
                      // ImageView.setAlpha(int) with a 0 to 255 range.
                      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                          setAlpha(alpha);
                      else
                          setAlpha((int) ((vWidth-Math.abs(x)*1.5)/vWidth*255));
                  }
                  
                  // Total sideways distance since the gesture's first down, positive when moving
                  // left.
                  swipe_dx = e1.getX() - e2.getX();
                  if(swipe_dx>=vWidth/3){
                      if(delMsgView_right == null){
                          delMsgView_right = (TextView) activity.findViewById(R.id.del_msg_right);
                      }
                      // Message opacity rises from 0 at a third of the width to 255 at half, e.g.
                      // vWidth 1080 and swipe_dx 450 give (450-360)/180*255≈127; past half the
                      // value exceeds 255 and is not applied.
                      textAlpha = (int) (((Math.abs(swipe_dx)-(vWidth/3))/( vWidth/2 - vWidth/3 ))*255);
                      if(textAlpha<256)
                      delMsgView_right.setTextColor(Color.argb(textAlpha, 0, 0, 0));
                  }
                  
                  if(swipe_dx<=-vWidth/3){
                      if(delMsgView_left == null){
                          delMsgView_left = (TextView) activity.findViewById(R.id.del_msg_left);
                      }
                      textAlpha = (int) (((Math.abs(swipe_dx)-(vWidth/3))/( vWidth/2 - vWidth/3 ))*255);
                      if(textAlpha<256)
                      delMsgView_left.setTextColor(Color.argb(textAlpha, 0, 0, 0));
                  }
                  
                  // Past half the width the swipe counts, and ACTION_UP animates the view out
                  // instead of snapping back.
                  if(Math.abs(swipe_dx) > vWidth/2){
                      swiped = true;
                  }
                  else{
                      swiped = false;
                  }
                  
              } catch (Exception e) {
                e.printStackTrace();
              }
          }
          // Returning false leaves the event to the touch listener, which runs its own handling
          // anyway.
          return false;
      }

      @Override
      public void onLongPress(MotionEvent e)
      {
      }

      @Override
      public boolean onSingleTapUp(MotionEvent e)
      {
          return false;
      }

      
      @Override
      public boolean onDoubleTap(MotionEvent e)
      {
        // Double tap toggles between minZoom and maxZoom, both about the view centre.
        if(curZoom == 1)
        {
          // Limits for maxZoom are set before scaling so the next pans clamp correctly.
          maxScrollX = vWidth*maxZoom - vWidth- offsetX *2*maxZoom;
          maxScrollY = vHeight*maxZoom - vHeight- offsetY*2*maxZoom;
          
          mode = DRAG_ZOOM;
          // double tapped, scale to maxZoom
          matrix.postScale(maxZoom, maxZoom, 
                  vWidth/2, vHeight/2);
          curZoom = maxZoom;
        }
        else
        {
            // At minZoom this makes maxScrollX = -2*offsetX, which the clamps below rely on.
            maxScrollX = vWidth*minZoom - vWidth - offsetX *2*minZoom;
            maxScrollY = vHeight*minZoom - vHeight - offsetY*2*minZoom;
          mode = NONE;
          // The factor undoes the current zoom, e.g. curZoom 1.6 gives 0.625.
          matrix.postScale(minZoom/curZoom, minZoom/curZoom, 
                  vWidth/2, vHeight/2);
          matrix.getValues(fvalues);
          float x = fvalues[Matrix.MTRANS_X];
          float y = fvalues[Matrix.MTRANS_Y];
          
          Logger.logWarn("Smart", "x="+x+",y="+y+",redundantXSpace="+offsetX);

          
          // Because maxScrollY is -2*offsetY here, either branch leaves y at offsetY, the centered
          // fit position; e.g. offsetY 690 and y 500 give a 190 px shift.
          if(y < -maxScrollY)
              matrix.postTranslate(0, -(y + maxScrollY )-offsetY);
          else if(y > 0)
              matrix.postTranslate(0, -y+offsetY);
          
          // Same for x: either branch leaves x at offsetX.
          if(x < -maxScrollX)
              matrix.postTranslate(-(x + maxScrollX )-offsetX, 0);
          else if(x > 0)
              matrix.postTranslate(-x+offsetX, 0);
          
          curZoom = minZoom;
        }
        // Applied here too; the touch listener applies it again after the event.
        setImageMatrix(matrix);
        return true;
      }

      @Override
      public void onShowPress(MotionEvent e)
      {
      }
    }
     
        // hide the content after a swipe, then remove view
        Animation.AnimationListener hideListener = new Animation.AnimationListener() {
            // At the end of a sideways slide, a ContentActivity has its root layout hidden and a
            // DragActivity goes through finishDrag.
            @Override
             public void onAnimationEnd(Animation arg0) {
                 if(activity instanceof ContentActivity)
                 {
                     ((ContentActivity)activity).getRootLayout().setVisibility(View.GONE);
                 }
              if(activity instanceof DragActivity)
              {
                  Logger.logWarn("SmartImage", "endAnimation");
                  finishDrag();
              }
             }
            @Override
               public void onAnimationRepeat(Animation arg0) {
             }
            @Override
               public void onAnimationStart(Animation arg0) {
             }

         };
         
         private void findMessageViews()
         {
           // Both lookups need activity set and the ids present in the host layout.
           delMsgView_right = (TextView) activity.findViewById(R.id.del_msg_right);
           delMsgView_left = (TextView) activity.findViewById(R.id.del_msg_left);
        }

        // swipe up animation: opens the upload screen
        Animation.AnimationListener uploadListener = new Animation.AnimationListener() {
           // Needs a user session; otherwise the animation is cancelled and a no-server toast is
           // shown.
           @Override
            public void onAnimationEnd(Animation arg0) {
               if(Main.hasUserSession()){
                   
                   // id stays empty for hosts other than the two activity types checked.
                   String id ="";
                   if(activity instanceof ContentActivity)
                   {
                    id  = ((ContentActivity)activity).getCacheKey();
                   }else if(activity instanceof DragActivity)
                   {
                    id = ((DragActivity)activity).getSavedPath();
                   }

                   Intent intent = new Intent(activity, Upload.class);
                    
                   intent.putExtra("id", id);
                    // Request code 200 lets the host activity recognise the Upload result.
                    activity.startActivityForResult(intent, 200);
                    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    
                    // A DragActivity also has its playlist callback removed when the upload screen
                    // opens.
                    if(activity instanceof DragActivity ){
                       ((DragActivity)activity).removePlaylistCallback();
                    }
                }else
                {
                    arg0.cancel();
                    UiHelper.showNoServerToast(activity);
                }
            }
           @Override
              public void onAnimationRepeat(Animation arg0) {
            }
           @Override
              public void onAnimationStart(Animation arg0) {
            }

        };
        
        // move the image back to its start x and hide the messages
        private void resetPosition()
        {
          // The image's left edge comes from mapping an empty rect at the origin, then the matrix
          // moves back by x_start minus that edge; y is left alone.
          RectF rect = new RectF();
          matrix.mapRect(rect);
          
          float x = rect.left;
          Logger.logWarn("gesture", "x="+x+",xStart - x="+(x_start - x ));

          matrix.getValues(fvalues);
          matrix.postTranslate(x_start-x, 0);
          setImageMatrix(matrix);
          
          // Full opacity restored with the same API split as in onScroll.
          if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setAlpha(1f);
          else
              setAlpha(255);
          invalidate();
           // Message views are looked up again if still null, then both are made fully
           // transparent.
           if(delMsgView_right==null){
               delMsgView_right = (TextView) activity.findViewById(R.id.del_msg_right);
           }
          delMsgView_right.setTextColor(Color.argb(0, 0, 0, 0));

          if(delMsgView_left==null){
           delMsgView_left = (TextView) activity.findViewById(R.id.del_msg_left);
          }
          delMsgView_left.setTextColor(Color.argb(0, 0, 0, 0));
        }
        
        // reset all callback and initial variables (if drag completed and animating out)
        public void finishDrag(){
            ((DragActivity)activity).getContentLayout().setVisibility(View.GONE);
            ((DragActivity)activity).getContentLayout().clearAnimation();
            ((DragActivity)activity).setDragPending(false);
            
            ((DragActivity)activity).removePlaylistCallback();
            
            // resetPosition runs before resetState because it moves the current matrix, which
            // resetState then replaces.
            resetPosition();
            resetState();
                
            // remove view
            clearAnimation();
            
            // Swipes stay disabled until setOnTouchEnable(true) is called again.
            onTouch_enabled = false;
    
        }
        
        /**
         * Returns every gesture field to its start state so the next touch starts a new cycle.
         */
        private void resetState(){
            // clear all states
            last = new PointF();
            down_point = new PointF();
            swiped = false;
            
            swipe_locked = false;
            
            mode = NONE;
            
            curZoom = minZoom;
           
            // A new one-pixel-translate matrix drops the fit scale until onMeasure or fitBitmap
            // runs again.
            matrix = new Matrix();
                matrix.setTranslate(1f, 1f);
                fvalues = new float[9];
                setImageMatrix(matrix);
            
            // Lets the next onDown capture a fresh start x.
            drag_ready = true;
            
            to_drag = false;
        }
        
}
