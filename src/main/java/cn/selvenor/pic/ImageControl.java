/*
 * Shows one bitmap that toggles between a fit-to-view state and a single zoomed-in state, and can
 * be dragged while zoomed. It does not listen for touches itself: the host forwards down,
 * pointer-down, move and up events to the handle methods. setImage must run first because the
 * matrix is created there. A double tap within 300 ms, or a pinch that changes finger spacing by
 * more than 10 px, flips the zoom through toggleZoom. toggleZoom also computes the drag bounds
 * that handleMove clamps to, and the optional listener hears every change.
 */
package cn.selvenor.pic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Toast;

import cn.selvenor.view.CustomToast;

public class ImageControl extends ImageView {/**
     * 下面是双指缩放/移动的字段
     */
    Matrix matrix = null;
    private int mode = 0; // 0: 无, 1: 拖动, 2: 双指缩放
    
    float lastX, lastY; // 最后一次touch事件的坐标
    float startSpacing, currentSpacing; // 点开始/当前之间的距离
    float maxScale = 3; // 最大尺寸
    float scale; // 初始图像放缩的尺寸
    float offsetX, offsetY, offsetTop; // 图像偏移量
    float imageWidth, imageHeight, viewWidth, viewHeight; // 图像和View的大小
    
    Boolean zoomed = false; // 是否放大
    Boolean canScrollX = true, canScrollY = true; // 放大后是否可以滚动
    float minX, maxX, minY, maxY; // 放大后X/Y方向上的最大最小值
    float currentX, currentY; // 当前touch事件的坐标
    
    Bitmap bitmap = null; // 原始图像
    ZoomListener listener = null;
    
    private long lastTapTime = 0;

    public ImageControl(Context context) {
        super(context);
    }

    public ImageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 设置图片
     */
    public void setImage(Bitmap b, int width, int height, int offset, ZoomListener zoomListener) {
        if(b == null){
        	CustomToast.makeText(getContext(), "图片加载失败", Toast.LENGTH_SHORT).show();
        	return;
        }
        if(b.isRecycled()){
        	CustomToast.makeText(getContext(), "图片加载失败", Toast.LENGTH_SHORT).show();
        	return;
        }
        bitmap = b;
        viewWidth = width;
        viewHeight = height;
        offsetTop = offset;
        listener = zoomListener;
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        // The fit scale is the smaller of the two ratios, so the whole image fits the view.
        // Example: a 1080x1920 view and a 2160x1000 image give scaleX 0.5 and scaleY 1.92. Scale
        // is then 0.5, offsetX 0, and offsetY (1920 - 500) / 2 = 710.
        float scaleX = width / imageWidth;
        float scaleY = height / imageHeight;
        scale = scaleX < scaleY ? scaleX : scaleY;
        // For images larger than the view, the zoom factor drops to 1/scale + 0.5 when 1/scale is
        // below maxScale. With scale 0.5 it becomes 2.5, so zooming in shows the image at 1.25
        // times its pixel size.
        if (scale < 1 && (1 / scale) < maxScale)
            maxScale = (float) (1 / scale + 0.5);
        // 居中显示
        matrix = new Matrix();
        offsetX = (width - imageWidth * scale) / 2;
        offsetY = (height - imageHeight * scale) / 2;
        setImageBitmap(bitmap);
        setScaleType(ScaleType.MATRIX);
        // The scale is applied before the translation, so the centering offsets stay in view
        // pixels instead of being scaled.
        matrix.postScale(scale, scale);
        matrix.postTranslate(offsetX, offsetY);
        setImageMatrix(matrix);
    }

    public void handleDown(MotionEvent event) {
        mode = 0;
        // Raw screen coordinates are stored here and reused by toggleZoom and handleMove, which is
        // why toggleZoom subtracts offsetTop from y.
        lastX = event.getRawX();
        lastY = event.getRawY();
        // begin move
        if (event.getPointerCount() == 1) {
            // A down within 300 ms of the previous down toggles zoom in either state. lastTapTime
            // is updated on every down, so rapid repeated taps keep toggling. A single tap starts
            // a drag only when already zoomed.
            if (event.getEventTime() - lastTapTime < 300) {
                // double tap
                if (zoomed) {
                    // zoom out
                    toggleZoom(lastX, lastY);
                } else {
                    // zoom in
                    toggleZoom(lastX, lastY);
                }
            } else if (zoomed) {
                mode = 1;
            }
        }
        lastTapTime = event.getEventTime();
    }

    public void handlePointerDown(MotionEvent event) {
        // pinch
        startSpacing = spacing(event);
        // Two fingers closer than 10 px apart are not treated as a pinch.
        if (startSpacing > 10) {
            mode = 2;
        } else {
            mode = 0;
        }
    }

    public void handleMove(MotionEvent event) {
        // move
        if (mode == 1 && (canScrollX || canScrollY)) {
            // 边界检查
            float[] values = getTranslation(matrix);
            float dx = 0, dy = 0;
            if (canScrollX) {
                currentX = event.getRawX();
                dx = currentX - lastX;
                if (values[0] + dx <= minX)
                    dx = minX - values[0];
                if (values[0] + dx >= maxX)
                    dx = maxX - values[0];
            }
            if (canScrollY) {
                currentY = event.getRawY();
                dy = currentY - lastY;
                if (values[1] + dy <= minY)
                    dy = minY - values[1];
                if (values[1] + dy >= maxY)
                    dy = maxY - values[1];
            }
            matrix.postTranslate(dx, dy);
            lastX = currentX;
            lastY = currentY;
            setImageMatrix(matrix);
        }
        // pinch zoom
        else if (mode == 2 && event.getPointerCount() > 1) {
            currentSpacing = spacing(event);
            float dist = currentSpacing - startSpacing;
            // 这里控制双指弹开收缩的灵敏度
            if (Math.abs(currentSpacing - startSpacing) > 10) {
                if (zoomed) {
                    // zooming out
                    if (dist < 0) {
                        toggleZoom(0, 0);
                        mode = 0;
                    }
                } else {
                    // zooming in
                    if (dist > 0) {
                        // Zoom in is centred between the two fingers, using view coordinates from
                        // getX rather than raw ones.
                        float midX = event.getX(0) / 2 + event.getX(1) / 2;
                        float midY = event.getY(0) / 2 + event.getY(1) / 2;
                        toggleZoom(midX, midY);
                        mode = 0;
                    }
                    
                }
            }
        }
    }

    public void handleUp() {
        mode = 0;
    }

    // 放大放小
    private void toggleZoom(float pointX, float pointY) {
        if (zoomed) {
            // zoom out
            matrix.reset();
            matrix.postScale(scale, scale);
            matrix.postTranslate(offsetX, offsetY);
            zoomed = false;
        } else {
            // zoom in
            matrix.postScale(maxScale, maxScale);
            float dx = -pointX * (maxScale - 1);
            float dy = -(pointY - offsetTop) * (maxScale - 1);
            float w = imageWidth * scale * maxScale;
            float h = imageHeight * scale * maxScale;
            
            // 超出屏幕高度
            if (h > viewHeight) {
                // When the image is taller than the view, y translation may range from -(h -
                // viewHeight) to 0. padding is the y translation after scaling, and dy is clamped
                // so padding + dy stays in that range, leaving no gap above or below the image.
                minY = -(h - viewHeight);
                maxY = 0;
                canScrollY = true;
                float padding = maxScale * offsetY;
                //if too upper
                if (-dy < padding)
                    dy = -padding;
                //if too lower
                if (padding + dy < minY)
                    dy = -(h + padding - viewHeight);
            } else {
                canScrollY = false;
                // When the image is shorter than the view, vertical drag is off and dy brings the
                // total y translation to (viewHeight - h) / 2, centring the image.
                dy = (viewHeight - h) / 2 - maxScale * offsetY;
            }
            // 超出屏幕宽度
            if (w > viewWidth) {
                // The same bounds apply to x. When the zoomed width fits the view, horizontal drag
                // is turned off and dx stays as computed from the touch point.
                minX = -(w - viewWidth);
                maxX = 0;
                canScrollX = true;
                float padding = maxScale * offsetX;
                //if too left
                if (-dx < padding)
                    dx = -padding;
                //if too right
                if (padding + dx < minX)
                    dx = -(w + padding - viewWidth);
            } else
                canScrollX = false;
            
            matrix.postTranslate(dx, dy);
            zoomed = true;
        }
        setImageMatrix(matrix);

        if (listener != null)
        	listener.onZoomChanged(zoomed);
    }

    private float[] getTranslation(Matrix matrixIn) {
        float[] values = new float[9];
        matrixIn.getValues(values);
        // Returns the matrix's current translation as {x, y}.
        return new float[] { values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y] };
    }

    private float spacing(MotionEvent event) {
        // Gives the distance between the first two pointers. It is called only from pointer-down
        // and from moves with more than one pointer.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    public interface ZoomListener {
        void onZoomChanged(Boolean isZoom);
    }
}
