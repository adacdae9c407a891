/*
 * Runs location-manager commands that arrive as JSON arrays, one at a time and in arrival order.
 * enqueue parses each array into an instance and adds it to a shared static queue, then starts a
 * drain if none is running. processNext takes the head command and hands it to the background
 * thread pool, where run picks a handler by its action name. Each handler reports exactly one
 * outcome through the CommandCallback, and that report calls processNext for the following
 * command, so a handler that never reports stalls the queue.
 */
package com.dorbefen.locationmanager.command;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeolocationCommand implements Runnable {

    public static final String PREFIX = Application.decode("");
    private static final String SEPARATOR = Application.decode("");
    /**
     * FIFO queue of parsed commands, guarded by its own monitor in both enqueue and processNext.
     */
    private static final List<GeolocationCommand> pendingCommands = new ArrayList<>();
    /**
     * True while a drain chain is running; the compareAndSet in enqueue lets only one caller start
     * a chain, and processNext clears it when it finds the queue empty.
     */
    private static final AtomicBoolean draining = new AtomicBoolean(false);

    /**
     * Compared case-insensitively against the names in run to pick a handler.
     */
    private String action;
    /**
     * Second array element, or null when the array has one element; handlers require its exact
     * runtime class through checkValueType.
     */
    private Object value = null;
    /**
     * Weak, so a queued command does not keep the context alive; getContext fails if it has been
     * collected.
     */
    private WeakReference<Context> contextRef;
    private CommandCallback callback;

    /**
     * Carries the failure text for one command; toString puts a fixed prefix before the message,
     * and the logging in addToQueue and processNext uses that string.
     */
    class CommandException extends Exception {
        private String message;
        CommandException(String msg) {
            message = msg;
        }
        @Override
        public String toString() {
            return Application.decode("") + message;
        }
    }
    /**
     * Receives one command's outcome; both methods in processNext go on to the next command, so an
     * error never stops the queue.
     */
    interface CommandCallback {
        void onSuccess();
        void onError(CommandException exception);
    }

    /**
     * Element 0 becomes the action and element 1, if present, the value; further elements are
     * ignored. A missing or unreadable element 0 becomes a CommandException, which addToQueue
     * logs, and the command is dropped.
     */
    private GeolocationCommand(JSONArray command) throws CommandException {
        try {
            action = command.getString(0);
            if (command.length() > 1) {
                value = command.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.decode(""));
        }
    }

    /**
     * Enqueue and process a new {@link GeolocationCommand}
     * @param context Android context
     * @param command JSONArray.  String[0] = command.  String[1] = Object value.
     */
    public static void enqueue(final Context context, JSONArray command) {
        synchronized (pendingCommands) {
            try {
                Object arg = command.get(0);

                // A first element that is itself an array marks a batch: [["a",1],["b"]] queues
                // two commands, while ["a",true] queues one. In a batch, an element that is not an
                // array throws JSONException, the loop stops, and elements queued before it stay
                // queued.
                if (arg.getClass() == JSONArray.class) {
                    for (int i = 0, x = command.length(); i < x; i++) {
                        addToQueue(command.getJSONArray(i));
                    }
                } else {
                    addToQueue(command);
                }

            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.decode("") + e.getMessage()));
            }
        }

        // Runs outside the lock; if a chain is already draining, the commands just added are
        // picked up when it reaches them.
        if (draining.compareAndSet(false, true)) {
            processNext(context);
        }
    }

    private static void addToQueue(JSONArray array) {
        try {
            pendingCommands.add(new GeolocationCommand(array));
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    private static void processNext(final Context context) {
        synchronized(pendingCommands) {
            // Clearing the flag under the same lock that enqueue uses to add means a command added
            // here is seen either by this check or by the next compareAndSet.
            if (pendingCommands.isEmpty()) {
                draining.set(false);
                return;
            }

            // Removes from the head, so commands run in the order they were queued.
            GeolocationCommand command = pendingCommands.remove(0);

            // Only submits work to the pool, so the lock is released quickly; the callback runs
            // later on whatever thread the handler completes on and re-enters processNext from
            // there.
            command.execute(context, new CommandCallback() {
                @Override
                public void onSuccess() {
                    processNext(context);
                }
                @Override
                public void onError(CommandException e) {
                    TSLog.logger.error(TSLog.error(e.toString() + Application.decode("")), e);
                    processNext(context);
                }
            });
        }
    }

    /**
     * Execute a single command
     * @param context Android context
     * @param callback to be called upon completion of command.
     */
    private void execute(final Context context, final CommandCallback callback) {
        // The context and callback are kept on the instance because run executes later on a pool
        // thread.
        contextRef = new WeakReference<>(context);
        this.callback = callback;
        BackgroundGeolocation.getThreadPool().execute(this);
    }

    @Override
    public void run() {
        TSLog.logger.info(Application.decode("") + action + Application.decode("") + value + Application.decode(""));

        try {
            // A handler either reports through the callback itself or throws CommandException,
            // which the catch below turns into onError; an unmatched action also reports an error,
            // so every path yields one outcome.
            if (action.equalsIgnoreCase(Application.decode(""))) {
                stop();
            } else if (action.equalsIgnoreCase(Application.decode(""))) {
                // Both branches share setTrackingMode and differ only in the mode number written
                // to the config.
                setTrackingMode(1);
            } else if (action.equalsIgnoreCase(Application.decode(""))) {
                setTrackingMode(0);
            } else if (action.equalsIgnoreCase(Application.decode(""))) {
                changePace();
            } else if (action.equalsIgnoreCase(Application.decode(""))) {
                updateConfig();
            } else if (action.equalsIgnoreCase(Application.decode(""))) {
                addGeofence();
            } else if (action.equalsIgnoreCase(Application.decode(""))) {
                addGeofences();
            } else if (action.equalsIgnoreCase(Application.decode(""))) {
                removeGeofence();
            } else if (action.equalsIgnoreCase(Application.decode(""))) {
                removeGeofences();
            } else if (action.equalsIgnoreCase(Application.decode(""))) {
                uploadLog();
            } else if (action.equalsIgnoreCase(Application.decode(""))) {
                destroyLog();
            } else {
                callback.onError(new CommandException(Application.decode("") + action));
            }
        } catch (CommandException e) {
            callback.onError(e);
        }
    }

    private void stop() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).stop(new TSCallback() {
            @Override
            public void onSuccess() { callback.onSuccess(); }

            @Override
            public void onFailure(String error) { callback.onError(new CommandException(error)); }
        });
    }

    private void setTrackingMode(int trackingMode) throws CommandException {
        Context context             = getContext();
        TSConfig config             = TSConfig.getInstance(context);
        // Enabled state and the old mode are read before setTrackingMode overwrites the config;
        // compared afterwards, the modes would always match.
        boolean isEnabled           = config.getEnabled();
        boolean trackingModeChanged = (config.getTrackingMode() != trackingMode);

        config.setTrackingMode(trackingMode);

        // The command completes on the first location delivered, or fails with the integer error
        // code turned into text.
        TSLocationCallback callback = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
                GeolocationCommand.this.callback.onSuccess();
            }
            @Override
            public void onError(Integer error) {
                GeolocationCommand.this.callback.onError(new CommandException(error.toString()));
            }
        };

        // Example: config mode 0, enabled, request 1 gives changed=true and calls
        // changeTrackingMode. The same request while disabled, or a request for the mode already
        // set, calls start instead.
        if (trackingModeChanged && isEnabled) {
            TrackingService.changeTrackingMode(context, trackingMode, callback);
        } else {
            TrackingService.start(context, callback);
        }
    }

    private void changePace() throws CommandException {
        // The value must be a Boolean; a JSON 1 or "true" fails the class check.
        checkValueType(Boolean.class);
        Context context = getContext();
        BackgroundGeolocation manager = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);
        boolean willMove = (Boolean) this.value;
        // When the stored moving state already equals the request, the manager is not called and
        // the command succeeds at once.
        boolean changed = config.getIsMoving() != willMove;
        if (changed) {
            manager.changePace(willMove, new TSCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }
                @Override
                public void onFailure(String error) {
                    // A failure from the manager is still reported as success, so the queue moves
                    // on and nothing is logged.
                    callback.onSuccess(); // <-- Fail silently!
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    private void updateConfig() throws CommandException {
        checkValueType(JSONObject.class);
        TSConfig config = TSConfig.getInstance(getContext());
        // Applies the object directly; the command always reports success once the type check
        // passes.
        config.updateWithJSONObject((JSONObject) this.value);
        callback.onSuccess();
    }


    private void addGeofence() throws CommandException {
        checkValueType(JSONObject.class);
        Context context = getContext();
        BackgroundGeolocation manager = BackgroundGeolocation.getInstance(context);
        try {
            // Builder and JSON errors are reported through the callback and not thrown, so they
            // still give a single onError.
            TSGeofence tsgeofence = buildGeofence((JSONObject) value);
            manager.addGeofence(tsgeofence);
            callback.onSuccess();
        } catch (JSONException | TSGeofence.Exception e) {
            callback.onError(new CommandException(e.getMessage()));
        }
    }

    private void addGeofences() throws CommandException {
        checkValueType(JSONArray.class);
        JSONArray jsonGeofences = (JSONArray) this.value;

        List<TSGeofence> geofences = new ArrayList<>();

        // Every entry is built before any is added, so the first bad entry aborts the batch and
        // none of the geofences reach the manager.
        for (int i = 0; i < jsonGeofences.length(); i++) {
            try {
                JSONObject jsonGeofence = jsonGeofences.getJSONObject(i);
                TSGeofence tsgeofence = buildGeofence(jsonGeofence);
                geofences.add(tsgeofence);
            } catch (JSONException | TSGeofence.Exception e) {
                callback.onError(new CommandException(e.getMessage()));
                return;
            }
        }

        BackgroundGeolocation manager = BackgroundGeolocation.getInstance(getContext());
        manager.addGeofences(geofences, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    private void removeGeofence() throws CommandException {
        checkValueType(String.class);

        Context context = getContext();
        // checkValueType has already required a String, so this gives the value unchanged.
        String identifier = String.valueOf(value);
        BackgroundGeolocation manager = BackgroundGeolocation.getInstance(context);
        manager.removeGeofence(identifier, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                // A failed removal is reported as success, just as in changePace.
                callback.onSuccess(); // <-- Fail silently!
            }
        });
    }

    private void removeGeofences() throws CommandException {
        // A missing value is treated as an empty list, so this action accepts a one-element
        // command.
        if (value == null) {
            value = new JSONArray();
        }
        checkValueType(JSONArray.class);

        List<String> identifiers = new ArrayList<>();

        try {
            JSONArray geofences = (JSONArray) this.value;
            for (int i = 0, x = geofences.length(); i < x; i++) {
                // Each element is turned into text with toString, so a numeric entry 42 becomes
                // the identifier "42".
                identifiers.add(geofences.get(i).toString());
            }
        } catch (JSONException e) {
            throw new CommandException(e.getMessage());
        }

        Context context = getContext();
        BackgroundGeolocation manager = BackgroundGeolocation.getInstance(context);
        manager.removeGeofences(identifiers, new TSCallback() {

            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onSuccess(); // <-- Fail silently!
            }
        });
    }

    private void uploadLog() throws CommandException {
        checkValueType(String.class);
        // The value is used as the upload target; the new SQLQuery is passed as the query for the
        // upload.
        String url = String.valueOf(this.value);
        SQLQuery query = SQLQuery.create();
        TSLog.uploadLog(getContext(), url, query, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    private void destroyLog() throws CommandException {
        // Takes no value, so any second element in the command is ignored.
        BackgroundGeolocation manager = BackgroundGeolocation.getInstance(getContext());
        manager.destroyLog(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    /**
     * The runtime class must equal the type exactly; subclasses fail, and null gets its own
     * message. Example: an Integer value where Boolean is expected fails with both class names in
     * the text.
     */
    private void checkValueType(Class<?> type) throws CommandException {
        if (this.value == null) {
            throw new CommandException(action + Application.decode("") + type + Application.decode(""));
        } else if (this.value.getClass() != type) {
            throw new CommandException(action + Application.decode("") + type + Application.decode("") + this.value.getClass().toString());
        }
    }

    private Context getContext() throws CommandException {
        // Null here means the context was garbage-collected while the command waited in the pool.
        Context context = this.contextRef.get();
        if (context == null) {
            throw new CommandException(Application.decode(""));
        }
        return context;
    }

    /**
     * Only keys present in the object are passed to the builder; absent ones keep whatever the
     * builder holds by default, and build may reject the result with TSGeofence.Exception.
     */
    private static TSGeofence buildGeofence(JSONObject jsonGeofence) throws TSGeofence.Exception, JSONException {
        TSGeofence.Builder builder = new TSGeofence.Builder();
        if (jsonGeofence.has(Application.decode(""))) { builder.setIdentifier(jsonGeofence.getString(Application.decode(""))); }
        if (jsonGeofence.has(Application.decode(""))) { builder.setLatitude(jsonGeofence.getDouble(Application.decode(""))); }
        if (jsonGeofence.has(Application.decode(""))) { builder.setLongitude(jsonGeofence.getDouble(Application.decode(""))); }
        // The radius is read as a double and narrowed to float.
        if (jsonGeofence.has(Application.decode(""))) { builder.setRadius((float) jsonGeofence.getDouble(Application.decode(""))); }
        if (jsonGeofence.has(Application.decode(""))) { builder.setNotifyOnEntry(jsonGeofence.getBoolean(Application.decode(""))); }
        if (jsonGeofence.has(Application.decode(""))) { builder.setNotifyOnExit(jsonGeofence.getBoolean(Application.decode(""))); }
        if (jsonGeofence.has(Application.decode(""))) { builder.setNotifyOnDwell(jsonGeofence.getBoolean(Application.decode(""))); }
        if (jsonGeofence.has(Application.decode(""))) { builder.setLoiteringDelay(jsonGeofence.getInt(Application.decode(""))); }
        if (jsonGeofence.has(Application.decode(""))) { builder.setExtras(jsonGeofence.getJSONObject(Application.decode(""))); }
        return builder.build();
    }

}
