/*
 * Stand-in for the B4A runtime's BA, which can't be had outside B4A: the annotations and members
 * that this library calls, no more. As in B4A, the sub X of a module is its method _x, and an
 * event is the call of that method on the main thread.
 */
package anywheresoftware.b4a;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

public class BA {

    public @interface ShortName {
        String value();
    }

    public @interface Version {
        float value();
    }

    public @interface ActivityObject {
    }

    public @interface Hide {
    }

    public final Activity activity;
    public final Context context;

    /**
     * @param activity the module whose class holds the subs
     */
    public BA(Activity activity) {
        this.activity = activity;
        this.context = activity;
    }

    private Method findSub(String sub) {
        for (Method method : activity.getClass().getMethods()) {
            if (method.getName().equals("_" + sub)) {
                return method;
            }
        }
        return null;
    }

    public boolean subExists(String sub) {
        return findSub(sub) != null;
    }

    public void raiseEventFromDifferentThread(Object sender, Object container, int taskId, String event,
                                              boolean throwErrorIfMissingSub, Object[] params) {
        Method method = findSub(event);
        if (method == null) {
            if (throwErrorIfMissingSub) {
                throw new RuntimeException("Sub " + event + " was not found.");
            }
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                method.invoke(activity, params);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
    }
}
