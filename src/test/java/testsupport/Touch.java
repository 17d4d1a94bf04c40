package testsupport;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** Multi-finger touches, in the coordinates of the view that gets them. */
public final class Touch {

    public static void send(View target, int action, int[]... points) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, points.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
    }

    /** One finger at a raw screen x, as a drag reads it. */
    public static void sendRaw(View target, int action, int rawX) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, rawX, 0, 0);
        event.setLocation(rawX, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The centre of a view, in the coordinates of one of its ancestors. */
    public static int[] centreIn(View view, View ancestor) {
        int x = view.getWidth() / 2;
        int y = view.getHeight() / 2;
        View v = view;
        while (v != ancestor) {
            x += v.getLeft();
            y += v.getTop();
            v = (View) v.getParent();
        }
        return new int[]{x, y};
    }
}
