/*
 * Draws an animated circular progress arc with an optional arrowhead, in the style of the Material
 * indeterminate spinner. The drawable holds one Ring, which keeps the arc's trims, rotation, color
 * cycle and paints, and requests redraws through a Callback forwarding to invalidateSelf. start
 * runs one infinite Animation on the host View. Each frame moves the ring's trims and the whole
 * canvas rotation, while each repeat snapshots the new origins and advances the color. When start
 * finds an arc already visible, a half-length restarting pass first closes it before normal cycles
 * resume.
 */
package util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import java.util.ArrayList;

public class MaterialProgressDrawable extends Drawable implements Animatable {
    private final Ring ring;
    /**
     * Intrinsic size in pixels, from the dp size times screen density in setDimensions.
     */
    private double height;
    private double width;

    private Resources resources;

    private View view;
    private Animation animation;
    private float rotation;
    /**
     * Counts completed normal cycles from 0 to 4; reset to 0 when the animation starts.
     */
    private float groupRotation;

    private static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
    private static final Interpolator FAST_OUT_SLOW_IN_INTERPOLATOR = new FastOutSlowInInterpolator();

    /**
     * Trims and ring rotation are fractions of one turn, so 0.8 is 288 degrees of travel per half
     * cycle.
     */
    private static final float MAX_PROGRESS_ANGLE = 0.8f;
    /**
     * One full cycle in ms; the restarting pass runs for half, 666 ms.
     */
    private static final long ANIMATION_DURATION = 1332L;

    private final ArrayList<Animation> animators = new ArrayList<>();

    /**
     * Lets Ring request redraws without holding the drawable; each method ignores its Drawable
     * argument and acts on this drawable.
     */
    private final Callback callback = new Callback() {
        @Override
        public void invalidateDrawable(Drawable d) {
            MaterialProgressDrawable.this.invalidateSelf();
        }

        @Override
        public void scheduleDrawable(Drawable d, Runnable what, long when) {
            MaterialProgressDrawable.this.scheduleSelf(what, when);
        }

        @Override
        public void unscheduleDrawable(Drawable d, Runnable what) {
            MaterialProgressDrawable.this.unscheduleSelf(what);
        }
    };
    /**
     * With a single color getNextColorIndex always returns 0, so the color never changes until
     * setColorSchemeColors is called.
     */
    private final int[] colors={Color.BLACK};

    /**
     * True during the shortened pass that start runs when an arc is already visible; cleared on
     * the first repeat.
     */
    boolean restarting;

    public MaterialProgressDrawable(Context context,View parent){
        view=parent;
        resources=context.getResources();
        ring=new Ring(callback);
        ring.setColors(colors);
        setSizeType(1);
        setupAnimations();
    }

    private void setDimensions(double width,double height,double centerRadius,double strokeWidth,float arrowWidth,float arrowHeight){
        final Ring ring=this.ring;
        // Every dp value is scaled by density; at density 2 the default size gives an 80 by 80 px
        // drawable, radius 17.5 px and stroke 5 px.
        final float screenDensity=resources.getDisplayMetrics().density;
        this.width=width*screenDensity;
        this.height=height*screenDensity;
        ring.setStrokeWidth((float)strokeWidth*screenDensity);
        ring.setCenterRadius(centerRadius*screenDensity);
        ring.setColorIndex(0);
        ring.setArrowDimensions(arrowWidth*screenDensity,arrowHeight*screenDensity);
        // Must come after setStrokeWidth and setCenterRadius because setInsets reads both; for 80
        // px and radius 17.5 the inset is 40 minus 17.5, 22.5 px, so the stroke's centerline sits
        // on that radius.
        ring.setInsets((int)this.width,(int)this.height);
    }

    // 0: large size, any other value: default size
    public void setSizeType(int size){
        if (size==0)
            setDimensions(56, 56, 12.5, 3, 12, 6);
        else
            setDimensions(40, 40, 8.75, 2.5, 10, 5);
    }

    public void setStartEndTrim(float start,float end){
        ring.setStartTrim(start);
        ring.setEndTrim(end);
    }

    /**
     * Sets the ring's own rotation in turns, unlike setRingRotation which rotates the whole canvas
     * in degrees.
     */
    public void setRotation(float rotation){
        ring.setRotation(rotation);
    }

    public void setColorSchemeColors(int... colorSchemeColors) {
        ring.setColors(colorSchemeColors);
        ring.setColorIndex(0);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) height;
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) width;
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds=getBounds();
        final int saveCount=canvas.save();
        canvas.rotate(rotation,bounds.exactCenterX(),bounds.exactCenterY());
        ring.draw2(canvas,bounds);
        // Restoring to saveCount also undoes the extra rotate that drawTriangle applies.
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha is not applied to the paints; draw2 uses it only to decide on the background
        // overlay circle.
        ring.setAlpha2(alpha);
    }

    @Override
    public int getAlpha() {
        return ring.getAlpha2();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        ring.setColorFilter2(colorFilter);
    }

    void setRingRotation(float rotation){
        this.rotation=rotation;
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isRunning() {
        final ArrayList<Animation> animators=this.animators;
        for (int i = 0,n=animators.size(); i < n; i++) {
            final Animation animation=animators.get(i);
            // With infinite repeat the animation stays started and not ended until the view clears
            // it.
            if (animation.hasStarted()&&!animation.hasEnded())
                return true;
        }
        return false;
    }

    @Override
    public void start() {
        animation.reset();
        // Snapshots the current trims and rotation as the origins the frames interpolate from.
        ring.storeOriginals();
        // A visible arc (trims differ) is first closed by a half-length restarting pass; otherwise
        // the ring is zeroed and a normal cycle starts at color 0.
        if (ring.getEndTrim()!=ring.getStartTrim()){
            restarting=true;
            animation.setDuration(ANIMATION_DURATION/2);
            view.startAnimation(animation);
        }else {
            ring.setColorIndex(0);
            ring.resetOriginals();
            animation.setDuration(ANIMATION_DURATION);
            view.startAnimation(animation);
        }
    }

    @Override
    public void stop() {
        // Clearing the view's animation stops frames; the rest returns canvas rotation, arrow,
        // color and trims to their initial state.
        view.clearAnimation();
        setRingRotation(0);
        ring.setShowArrow(false);
        ring.setColorIndex(0);
        ring.resetOriginals();
    }

    private float getRotationDegrees(Ring ring){
        final double strokeStart;
        // Stroke width divided by circumference, then passed through toRadians; for stroke 5 and
        // radius 17.5 that is about 0.0455, then about 0.00079.
        strokeStart =Math.toRadians(ring.getStrokeWidth()/(Math.PI*2*ring.getCenterRadius()));
        return (float)strokeStart;
    }

    private int interpolateColor(float ratio, int startColor, int endColor) {
        // Splits both colors into ARGB channels and moves each linearly by ratio, truncating
        // toward the start; a channel going 0 to 255 at ratio 0.5 becomes 127.
        int a = (Integer.valueOf(startColor) >> 24 & 255);
        int r = (Integer.valueOf(startColor) >> 16 & 255);
        int g = (Integer.valueOf(startColor) >> 8 & 255);
        int b = (Integer.valueOf(startColor) & 255);

        a += (int) (ratio * ((Integer.valueOf(endColor) >> 24 & 255) - a));
        r += (int) (ratio * ((Integer.valueOf(endColor) >> 16 & 255) - r));
        g += (int) (ratio * ((Integer.valueOf(endColor) >> 8 & 255) - g));
        b += (int) (ratio * ((Integer.valueOf(endColor) & 255) - b));

        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private void applyStartTrim(float interpolatedTime, Ring ring) {
        // Only the last quarter of a cycle blends toward the next color, e.g. time 0.875 gives
        // ratio 0.5; this method changes no trim.
        if (interpolatedTime > 0.75f) {
            ring.setColor(interpolateColor((interpolatedTime - 0.75f) / 0.25f,ring.getStartingColor(), ring.getNextColor()));
        }
    }

    private void applyFullTrim(float interpolatedTime,Ring ring){
        applyStartTrim(interpolatedTime,ring);
        // The target rotation is floor(stored / 0.8) + 1; a stored 0.3 gives 0 + 1, so over the
        // pass the ring turns from 0.3 to 1.
        float startingRotation=(float)(Math.floor(ring.getStoredRotation()/(0.8f))+1);
        float rotationDegrees=getRotationDegrees(ring);
        // Start trim slides from its stored value to the stored end minus the small
        // rotationDegrees offset, closing the arc while the end stays put.
        ring.setStartTrim(ring.getStoredStartTrim()+(ring.getStoredEndTrim()-rotationDegrees-ring.getStoredStartTrim())*interpolatedTime);
        ring.setEndTrim(ring.getStoredEndTrim());
        ring.setRotation(ring.getStoredRotation()+(startingRotation-ring.getStoredRotation())*interpolatedTime);
    }

    private void setupAnimations(){
        final Ring currentRing=ring;
        final Animation animation=new Animation() {
            @Override
            public void applyTransformation(float interpolatedTime, Transformation t) {
                if (restarting){
                    applyFullTrim(interpolatedTime,currentRing);
                }else {
                    final float rotationDegrees=getRotationDegrees(currentRing);
                    final float originalEndTrim=currentRing.getStoredEndTrim();
                    final float originalStartTrim=currentRing.getStoredStartTrim();
                    final float originalRotation=currentRing.getStoredRotation();
                    applyStartTrim(interpolatedTime,currentRing);
                    // First half: start trim leads by up to 0.8 minus the offset, eased by
                    // fast-out-slow-in; the end trim is untouched.
                    if (interpolatedTime<=0.5f){
                        final float scaledTime=interpolatedTime/0.5f;
                        final float startTrim=originalStartTrim+FAST_OUT_SLOW_IN_INTERPOLATOR.getInterpolation(scaledTime)*(MAX_PROGRESS_ANGLE-rotationDegrees);
                        currentRing.setStartTrim(startTrim);
                    }
                    // Second half: end trim travels the same distance, so at time 1 both trims sit
                    // that far past their originals.
                    if (interpolatedTime>0.5f){
                        final float scaledTime=(interpolatedTime-0.5f)/0.5f;
                        final  float endTrim=originalEndTrim+FAST_OUT_SLOW_IN_INTERPOLATOR.getInterpolation(scaledTime)*(MAX_PROGRESS_ANGLE-rotationDegrees);
                        currentRing.setEndTrim(endTrim);
                    }
                    // Ring rotation gains a quarter turn per cycle.
                    final float rotation=originalRotation+(0.25f*interpolatedTime);
                    currentRing.setRotation(rotation);
                    // Each cycle adds 216 degrees on top of 216 per counted cycle; counts 0 to 4
                    // give offsets up to 864, and five cycles total 1080, three whole turns, so
                    // wrapping the count to 0 leaves no jump.
                    final float groupRotation=((216.0f*interpolatedTime)+1080.0f*(MaterialProgressDrawable.this.groupRotation/5));
                    setRingRotation(groupRotation);
                }
            }
        };
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        // Linear timing makes interpolatedTime the plain elapsed fraction; easing is applied
        // inside applyTransformation.
        animation.setInterpolator(LINEAR_INTERPOLATOR);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                groupRotation=0.0f;
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Snapshots this cycle's final state before the start trim is snapped to the end
                // trim and the color advances; the restarting pass then switches to full duration
                // and hides the arrow without counting a cycle.
                currentRing.storeOriginals();
                currentRing.goToNextColor();
                currentRing.setStartTrim(currentRing.getEndTrim());
                if (restarting){
                    restarting=false;
                    animation.setDuration(ANIMATION_DURATION);
                    currentRing.setShowArrow(false);
                }else {
                    groupRotation =(groupRotation+1)%5.0f;
                }
            }
        });
        this.animation=animation;
        animators.add(animation);
    }

    /**
     * Holds arc geometry, trims, rotation and the color cycle; the setters for stroke, trims,
     * rotation, arrow and color filter redraw through invalidateSelf2.
     */
    private static class Ring{
        private final RectF arcBounds=new RectF();
        private final Paint arcPaint=new Paint();
        private final Paint arrowPaint=new Paint();

        private float startTrim=0.0f;
        private float endTrim=0.0f;
        private float rotation=0.0f;
        private float strokeWidth=5.0f;
        /**
         * Distance the arc rectangle is shrunk from the bounds on every side; setInsets replaces
         * the default.
         */
        private float strokeInset=2.5f;

        private  int[] colors;
        private  int colorIndex;
        private  int currentColor;
        private float storedStartTrim;
        private float storedEndTrim;
        private float storedRotation;

        private boolean showArrow;
        private float arrowScale;
        private Path arrowPath;
        private int arrowWidth;
        private int arrowHeight;
        /**
         * Ranges 0 to 255; below 255, draw2 covers the arc with a background circle at the
         * opposite alpha.
         */
        private int alpha=0xFF;
        private final Paint circlePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        private int backgroundColor;
        private double centerRadius;

        private final Callback callback;

        public Ring(Callback callback) {
            this.callback = callback;

            arcPaint.setStrokeCap(Paint.Cap.SQUARE);
            arcPaint.setAntiAlias(true);
            arcPaint.setStyle(Paint.Style.STROKE);

            arrowPaint.setStyle(Paint.Style.FILL);
            arrowPaint.setAntiAlias(true);
        }

        public void setArrowDimensions(float width, float height) {
            arrowWidth=(int)width;
            arrowHeight=(int)height;
        }

        public void draw2(Canvas c, Rect bounds) {
            final RectF arcBounds=this.arcBounds;
            arcBounds.set(bounds);
            arcBounds.inset(strokeInset,strokeInset);

            // Trim plus rotation in turns, times 360; start 0.1 with rotation 0.25 gives 126
            // degrees.
            final float startAngle = (startTrim + rotation) * 360;
            final float endAngle = (endTrim + rotation) * 360;
            final float sweepAngle = endAngle - startAngle;

            arcPaint.setColor(currentColor);
            c.drawArc(arcBounds,startAngle,sweepAngle,false,arcPaint);

             drawTriangle(c,startAngle,sweepAngle,bounds);

            if (alpha<0xFF){
                circlePaint.setColor(backgroundColor);
                circlePaint.setAlpha(0xFF-alpha);
                c.drawCircle(bounds.exactCenterX(),bounds.exactCenterY(),bounds.width()/2,circlePaint);
            }
        }

        private void drawTriangle(Canvas c, float startAngle, float sweepAngle, Rect bounds) {
            if (showArrow) {
                if (arrowPath == null) {
                    arrowPath = new Path();
                    arrowPath.setFillType(Path.FillType.EVEN_ODD);
                } else {
                    arrowPath.reset();
                }
                // strokeInset is cast to int before the integer halving, so 22.5 becomes 22 and
                // then 11, before scaling by arrowScale.
                final float inset = (int) strokeInset / 2 * arrowScale;
                // cos(0) and sin(0) put the point centerRadius to the right of center; the canvas
                // rotation below moves it to the arc's end.
                final float x = (float) (centerRadius * Math.cos(0) + bounds.exactCenterX());
                final float y = (float) (centerRadius * Math.sin(0) + bounds.exactCenterY());

                arrowPath.moveTo(0, 0);
                arrowPath.lineTo(arrowWidth * arrowScale, 0);
                arrowPath.lineTo((arrowWidth * arrowScale / 2), (arrowHeight * arrowScale));
                arrowPath.offset(x - inset, y);
                arrowPath.close();
                arrowPaint.setColor(currentColor);
                // Rotates to 5 degrees short of the arc's end angle.
                c.rotate(startAngle + sweepAngle - 5, bounds.exactCenterX(), bounds.exactCenterY());
                c.drawPath(arrowPath, arrowPaint);
            }
        }

        /**
         * The array is kept as passed, and the current color resets to its first entry.
         */
        public void setColors(@NonNull int[] colors) {
            this.colors = colors;
            setColorIndex(0);
        }

        public void setColor(int color) {
            currentColor=color;
        }

        public void setColorIndex(int index) {
            colorIndex=index;
            // Overrides any blended value set by setColor; the index must be within colors.
            currentColor=colors[colorIndex];
        }

        public int getNextColor() {
            return colors[getNextColorIndex()];
        }

        private int getNextColorIndex() {
            return (colorIndex + 1) % (colors.length);
        }

        public void goToNextColor() {
            setColorIndex(getNextColorIndex());
        }

        public void setColorFilter2(ColorFilter filter){
            arcPaint.setColorFilter(filter);
            invalidateSelf2();
        }

        public void setAlpha2(int alpha){
            this.alpha=alpha;
        }

        public int getAlpha2(){
            return alpha;
        }

        public void setStrokeWidth(float strokeWidth) {
            this.strokeWidth=strokeWidth;
            arcPaint.setStrokeWidth(strokeWidth);
            invalidateSelf2();
        }

        public float getStrokeWidth() {
            return strokeWidth;
        }

        public void setStartTrim(float startTrim) {
            this.startTrim=startTrim;
            invalidateSelf2();
        }

        public float getStartTrim(){
            return  startTrim;
        }

        public float getStoredStartTrim(){
            return  storedStartTrim;
        }

        public float getStoredEndTrim(){
            return  storedEndTrim;
        }

        public int getStartingColor(){
              // Reads the palette entry, not currentColor, so a blend always starts from the
              // unblended color.
              return colors[colorIndex];
        }

        public void setEndTrim(float endTrim) {
            this.endTrim=endTrim;
            invalidateSelf2();
        }

        public float getEndTrim(){
              return endTrim;
        }

        public void setRotation(float rotation) {
            this.rotation=rotation;
            invalidateSelf2();
        }

        public void setShowArrow(boolean show) {
            if (showArrow!=show){
                showArrow=show;
                invalidateSelf2();
            }
        }

        public float getStoredRotation(){
            return storedRotation;
        }

        public void storeOriginals() {
            storedStartTrim=startTrim;
            storedEndTrim=endTrim;
            storedRotation=rotation;
        }

        /**
         * Zeroes both the snapshot and the live values; each live setter triggers a redraw.
         */
        public void resetOriginals() {
            storedStartTrim=0.0f;
            storedEndTrim=0.0f;
            storedRotation=0.0f;
            setStartTrim(0.0f);
            setEndTrim(0.0f);
            setRotation(0.0f);
        }

        private void invalidateSelf2(){
            callback.invalidateDrawable(null);
        }

        public void setInsets(int width,int height){
            final float minEdge=(float)Math.min(width,height);
            final float insets;
            // Without a usable radius the inset is half the stroke rounded up, 3 for a stroke of
            // 5.
            if (centerRadius<=0||minEdge<0){
                insets= (float) Math.ceil(strokeWidth/2.0f);
            }else {
                insets=(float)(minEdge/2.0f-centerRadius);
            }
            strokeInset=insets;
        }

        public void setCenterRadius(double centerRadius){
            this.centerRadius=centerRadius;
        }

        public double getCenterRadius(){
            return centerRadius;
        }
    }
}
