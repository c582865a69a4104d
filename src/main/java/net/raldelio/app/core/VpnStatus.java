/*
 * Holds process-wide static state: the last connection state with its message, resource id and
 * level, the listeners told of each change, and a timestamped log. updateStateString stores the
 * state, logs it, and posts delivery to the main looper. addStateListener replays the stored state
 * to a new listener at once, so a listener added late still learns the current state. Readers such
 * as getLastCleanLogMessage see the stored fields straight away, before the posted delivery runs.
 */
package net.raldelio.app.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/** The connection state and the log, shared by the service and the screens. */
public class VpnStatus {
    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    /**
     * These are Vectors, so each single add, remove or copy is synchronized and can be called from
     * any thread.
     */
    private static final Vector<StateListener> stateListener = new Vector<>();
    private static final Vector<String> logbuffer = new Vector<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static String mLaststate = "NOPROCESS";
    private static String mLaststatemsg = "";
    private static int mLastStateresid = 0;
    private static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    /** The listener gets the current state at once. */
    public static synchronized void addStateListener(StateListener sl) {
        // A listener that is already registered is neither added twice nor told the state again.
        if (!stateListener.contains(sl)) {
            stateListener.add(sl);
            sl.updateState(mLaststate, mLaststatemsg, mLastStateresid, mLastLevel);
        }
    }

    public static synchronized void removeStateListener(StateListener sl) {
        stateListener.remove(sl);
    }

    /** Listeners are called on the main thread. */
    public static synchronized void updateStateString(final String state, final String msg, final int resid, final ConnectionStatus level) {
        mLaststate = state;
        mLaststatemsg = msg;
        mLastStateresid = resid;
        mLastLevel = level;
        logWarning(state + (msg.isEmpty() ? "" : " " + msg));
        // Each posted task carries its own copy of the values, so listeners receive every state in
        // order even when later states have already been stored.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The loop runs over a copy, so a listener that removes itself during the call
                // does not disturb the iteration.
                for (StateListener sl : new ArrayList<>(stateListener)) {
                    sl.updateState(state, msg, resid, level);
                }
            }
        });
    }

    public static void logWarning(String msg) {
        // Each line starts with the local time as yyyy-MM-dd HH:mm:ss and a space, and a new
        // formatter is made on every call.
        logbuffer.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + msg);
    }

    /** The log, oldest first. */
    public static List<String> getLog() {
        return new ArrayList<>(logbuffer);
    }

    /** The state as a line to show. */
    public static String getLastCleanLogMessage(Context c) {
        String message = mLaststate;
        // A nonzero resource id replaces the raw state name with its localized text; state
        // NOPROCESS with id 0 and an empty message yields just "NOPROCESS".
        if (mLastStateresid != 0) {
            message = c.getString(mLastStateresid);
        }
        if (!mLaststatemsg.isEmpty()) {
            message = message + ": " + mLaststatemsg;
        }
        return message;
    }
}
