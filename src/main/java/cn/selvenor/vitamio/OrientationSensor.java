package cn.selvenor.vitamio;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

/**
 * 重力感应：turns the device angle into one of four orientations and reports each change (not
 * every angle) to the listener. The first reading after enable() is the start point and is not
 * reported.
 */
public class OrientationSensor {

    public enum Orientation {
        PORTRAIT, REVERSE_PORTRAIT, LANDSCAPE, REVERSE_LANDSCAPE
    }

    public interface OrientationListener {
        void onOrientationChanged(int screenOrientation, Orientation orientation);
    }

    private final OrientationEventListener eventListener;
    private OrientationListener listener;
    private Orientation current;

    public OrientationSensor(Context context) {
        eventListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int degrees) {
                if (degrees == ORIENTATION_UNKNOWN) {
                    return;
                }
                Orientation o;
                int screenOrientation;
                if (degrees >= 315 || degrees < 45) {
                    o = Orientation.PORTRAIT;
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else if (degrees < 135) {
                    // Device turned clockwise: the top of the screen points right.
                    o = Orientation.REVERSE_LANDSCAPE;
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                } else if (degrees < 225) {
                    o = Orientation.REVERSE_PORTRAIT;
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                } else {
                    o = Orientation.LANDSCAPE;
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
                if (current == null) {
                    // The first reading only sets the start point, so turning the screen by
                    // hand (fullscreen button) is not undone while the device is held still.
                    current = o;
                } else if (o != current) {
                    current = o;
                    if (listener != null) {
                        listener.onOrientationChanged(screenOrientation, o);
                    }
                }
            }
        };
    }

    public void setOrientationListener(OrientationListener listener) {
        this.listener = listener;
    }

    public void enable() {
        // Each enabling starts from the next reading; only later changes are reported.
        current = null;
        if (eventListener.canDetectOrientation()) {
            eventListener.enable();
        }
    }

    public void disable() {
        eventListener.disable();
    }
}
