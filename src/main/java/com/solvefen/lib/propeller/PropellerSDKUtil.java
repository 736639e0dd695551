/*
 * Gathers static helpers used across the SDK. Logging goes to logcat under one tag and can be
 * prefixed with a caller's method and line read from the stack. Bundles and Maps are converted
 * both ways, recursively. HTTP clients get an executor that runs each request on a shared thread
 * pool and reports back on the main thread. Device and application facts come from system services
 * and the package manager, and the device ID is created once and then kept through
 * PropellerSDKStorage. Notifications share one tag and ID, so each replaces the last, while alarms
 * are told apart by an ID carried in the intent's data URI.
 */
package com.solvefen.lib.propeller;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.AsyncRequestExecutor;
import com.turbomanage.httpclient.AsyncRequestExecutorFactory;
import com.turbomanage.httpclient.BasicRequestHandler;
import com.turbomanage.httpclient.HttpRequest;
import com.turbomanage.httpclient.HttpRequestException;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;
import com.turbomanage.httpclient.RequestLogger;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers of the SDK: logging, conversions, HTTP, device and application facts, notifications
 * and alarms.
 */
final class PropellerSDKUtil {

    /**
     * Wraps the android.util.Log priorities so callers pass a level instead of a raw int.
     */
    enum LogLevel {
        VERBOSE(Log.VERBOSE),
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARN(Log.WARN),
        ERROR(Log.ERROR);

        private final int mPriority;

        LogLevel(int priority) {
            mPriority = priority;
        }
    }

    private static final String LOG_TAG = "PropellerSDK";
    /**
     * The intent action by which the game's manifest declares its local notification receiver.
     */
    static final String ACTION_LOCAL_NOTIFICATION = "com.solvefen.lib.propeller.LOCAL_NOTIFICATION";
    /**
     * The scheme of the data URI that carries an alarm's ID; see getAlarmIntent.
     */
    private static final String ALARM_SCHEME = "propeller-alarm";
    private static final String NOTIFICATION_CHANNEL = "propeller";
    /**
     * Together with NOTIFICATION_ID, names the one notification slot the SDK uses, so a new post
     * replaces the old one and clearNotifications removes it.
     */
    private static final String NOTIFICATION_TAG = "PropellerSDK";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Local notifications do not go off from this hour until QUIET_HOURS_END.
     */
    private static final int QUIET_HOURS_START = 22;
    /**
     * The hour of day, 0 to 23, at which quiet hours end; normalizeLocalNotificationTime moves
     * times to this hour, on the hour.
     */
    private static final int QUIET_HOURS_END = 9;
    /**
     * Adds threads as needed and reuses idle ones; every client from getHttpClient shares it.
     */
    private static final ExecutorService HTTP_EXECUTOR = Executors.newCachedThreadPool();
    /**
     * 0 means no icon was set, and getNotificationSmallIconResId then falls back to the
     * application icon.
     */
    private static int sNotificationSmallIconResId;

    /**
     * Runs each request off the main thread and hands its outcome to the callback on the main
     * thread: a response to onComplete, a request that raised (no HTTP status) to onError.
     */
    private static final AsyncRequestExecutorFactory HTTP_EXECUTOR_FACTORY = new AsyncRequestExecutorFactory() {
        public AsyncRequestExecutor getAsyncRequestExecutor(final AsyncHttpClient client, final AsyncCallback callback) {
            return new AsyncRequestExecutor() {
                public void execute(final HttpRequest request) {
                    HTTP_EXECUTOR.execute(new Runnable() {
                        public void run() {
                            HttpResponse response = null;
                            Exception error = null;

                            try {
                                response = client.tryMany(request);
                            } catch (HttpRequestException exception) {
                                // A failed request keeps its exception and no response, so the
                                // callback later gets onError.
                                error = exception;
                            }

                            if (response == null && error == null) {
                                // Covers the case of neither a response nor an exception, so the
                                // callback gets onError instead of a null response.
                                error = new IOException("No response for " + request.getPath());
                            }

                            // Copied into finals so the main-thread Runnable can capture them.
                            final HttpResponse finalResponse = response;
                            final Exception finalError = error;

                            // The new Handler is bound to the main Looper, so this works from a
                            // pool thread that has no Looper of its own.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    if (finalResponse != null) {
                                        callback.onComplete(finalResponse);
                                    } else {
                                        callback.onError(finalError);
                                    }
                                }
                            });
                        }
                    });
                }
            };
        }
    };

    /**
     * Keeps the HTTP client's own console logging off; the SDK logs outcomes itself.
     */
    private static final RequestLogger QUIET_REQUEST_LOGGER = new RequestLogger() {
        public boolean isLoggingEnabled() {
            return false;
        }

        public void log(String message) {
        }

        public void logRequest(HttpURLConnection connection, Object content) {
        }

        public void logResponse(HttpResponse response) {
        }
    };

    private PropellerSDKUtil() {
    }

    static void log(LogLevel level, String message) {
        // Every overload ends here, so all SDK output carries the PropellerSDK tag.
        Log.println(level.mPriority, LOG_TAG, message);
    }

    static void log(LogLevel level, Throwable throwable, String message) {
        // The stack trace follows the message on a new line, in the same log entry.
        log(level, message + "\n" + Log.getStackTraceString(throwable));
    }

    /**
     * Logs the message prefixed with the method stackDepth calls above the caller.
     */
    static void log(LogLevel level, String message, int stackDepth) {
        // Both entry points call logString directly, so the stack offset is the same for each.
        log(level, logString(message, stackDepth));
    }

    /**
     * Returns the message prefixed with the method stackDepth calls above the caller, e.g.
     * "PropellerSDK.getResultAction(2440): message".
     */
    static String getLogString(String message, int stackDepth) {
        return logString(message, stackDepth);
    }

    private static String logString(String message, int stackDepth) {
        // [0] is this method, [1] log or getLogString, [2] their caller.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // With stackDepth 0, index 2 picks the method that called log or getLogString; stackDepth
        // 1 picks the method above that one.
        int index = stackDepth + 2;

        // When the stack is shorter than asked, the bare message is returned instead of failing.
        if (index >= stack.length) {
            return message;
        }

        StackTraceElement element = stack[index];
        String className = element.getClassName();

        // Only the simple class name is kept: "com.solvefen.lib.propeller.PropellerSDK" becomes
        // "PropellerSDK", and a nested class keeps its "$" part.
        return className.substring(className.lastIndexOf('.') + 1) + "." + element.getMethodName() + "(" + element.getLineNumber() + "): " + message;
    }

    static String toString(Map<String, Object> map) {
        return String.valueOf(map);
    }

    /**
     * Nested Bundles become Maps, also inside lists; null gives null.
     */
    static Map<String, Object> toMap(Bundle bundle) {
        if (bundle == null) {
            return null;
        }

        Map<String, Object> map = new HashMap<>();

        for (String key : bundle.keySet()) {
            // Bundle.get returns values of any type; converting each one turns nested Bundles at
            // any depth into Maps.
            map.put(key, fromBundleValue(bundle.get(key)));
        }

        return map;
    }

    private static Object fromBundleValue(Object value) {
        if (value instanceof Bundle) {
            return toMap((Bundle) value);
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();

            for (Object item : (List<?>) value) {
                list.add(fromBundleValue(item));
            }

            return list;
        }

        // Other values, arrays included, are returned as they are.
        return value;
    }

    /**
     * Nested Maps become Bundles; a list of Maps or Bundles becomes a list of Bundles, other lists
     * are kept as lists.
     *
     * @throws IllegalArgumentException for a value a Bundle cannot hold
     */
    @SuppressWarnings("unchecked")
    static Bundle toBundle(Map<String, Object> map) {
        if (map == null) {
            return null;
        }

        Bundle bundle = new Bundle();

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // A null value is stored with putString, so the key exists and reads back as null.
            if (value == null || value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof Float) {
                bundle.putFloat(key, (Float) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Bundle) {
                bundle.putBundle(key, (Bundle) value);
            } else if (value instanceof Map) {
                // A nested Map becomes a nested Bundle through recursion; for example, {"a": {"b":
                // 1}} gives a Bundle whose "a" Bundle holds int b = 1.
                bundle.putBundle(key, toBundle((Map<String, Object>) value));
            } else if (value instanceof List) {
                // Lists are stored as a Serializable ArrayList after their Map items become
                // Bundles; for example, [{"x": true}, 2] gives an ArrayList holding a Bundle with
                // boolean x and the Integer 2.
                bundle.putSerializable(key, toBundleList((List<Object>) value));
            } else {
                // Any other type, such as a Short or an array, stops the conversion with an
                // exception instead of being dropped.
                throw new IllegalArgumentException("Unsupported value type " + value.getClass().getName() + " for " + key);
            }
        }

        return bundle;
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<Object> toBundleList(List<Object> list) {
        ArrayList<Object> result = new ArrayList<>();

        for (Object item : list) {
            if (item instanceof Map) {
                result.add(toBundle((Map<String, Object>) item));
            } else if (item instanceof List) {
                // Nested lists recurse, so Maps at any depth become Bundles.
                result.add(toBundleList((List<Object>) item));
            } else if (item == null || item instanceof Serializable || item instanceof Bundle) {
                // Serializable items, Bundles and nulls are kept unchanged.
                result.add(item);
            } else {
                throw new IllegalArgumentException("Unsupported list item type " + item.getClass().getName());
            }
        }

        return result;
    }

    static void appendToParameterMap(ParameterMap params, Bundle bundle) {
        // Keys with null values are skipped; every other value is sent as its String.valueOf text,
        // so true becomes "true" and 3 becomes "3".
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);

            if (value != null) {
                params.add(key, String.valueOf(value));
            }
        }
    }

    static AsyncHttpClient getHttpClient(String baseUrl) {
        // The quiet logger goes to both the request handler and the client, so neither one prints
        // requests.
        AsyncHttpClient client = new AsyncHttpClient(HTTP_EXECUTOR_FACTORY, baseUrl, new BasicRequestHandler(QUIET_REQUEST_LOGGER) {
        });
        client.setRequestLogger(QUIET_REQUEST_LOGGER);
        return client;
    }

    /**
     * Returns the scheme and authority, e.g. "http://127.0.0.1:8080".
     */
    static String getBaseUrl(Uri uri) {
        // The path, query and fragment are dropped; combine with getUrlPath to rebuild the request
        // location.
        return uri.getScheme() + "://" + uri.getEncodedAuthority();
    }

    static String getUrlPath(Uri uri) {
        String path = uri.getEncodedPath();
        // A URI without a path yields "" rather than null, so the result can be appended directly.
        return path == null ? "" : path;
    }

    static boolean hasNetworkConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as no connection.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Indicates whether a logged in user, with ID and token, is stored.
     */
    static boolean hasUser(Context context) {
        Bundle userDetails = PropellerSDKStorage.loadUserDetails(context);

        // Both the ID and the token must be non-empty; a user with only an ID counts as absent.
        return userDetails != null && !TextUtils.isEmpty(userDetails.getString(PropellerSDKUserDetail.ID.value()))
               && !TextUtils.isEmpty(userDetails.getString(PropellerSDKUserDetail.TOKEN.value()));
    }

    /**
     * Returns this installation's device ID, made once and then kept.
     */
    static String getUID(Context context) {
        String uid = PropellerSDKStorage.loadUID(context);

        // The first call creates a random UUID and stores it; later calls read the stored one.
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            PropellerSDKStorage.storeUID(context, uid);
        }

        return uid;
    }

    /**
     * Returns the login data of the device's first Google account, as a harvest login when
     * harvest is set, or null when the device has no such account.
     */
    static String getDefaultCredentials(Activity activity, boolean harvest) {
        Account[] accounts = AccountManager.get(activity).getAccountsByType("com.google");

        if (accounts.length == 0) {
            return null;
        }

        try {
            JSONObject login = new JSONObject();
            // Without harvest, the provider is the account type, "com.google"; the email field
            // holds the account name.
            login.put(PropellerSDKSocialParam.PROVIDER.value(), harvest ? "harvest" : accounts[0].type);
            login.put(PropellerSDKSocialParam.EMAIL.value(), accounts[0].name);
            return login.toString();
        } catch (JSONException jsonException) {
            log(LogLevel.WARN, jsonException, "Unable to construct the default credentials");
            return null;
        }
    }

    static boolean isApplicationFirstRun(Context context) {
        // PropellerSDKStorage.storeApplicationData writes the run count; a count of 0, before any
        // run was counted, also reads as a first run.
        return PropellerSDKStorage.loadApplicationRuns(context) <= 1;
    }

    /**
     * Indicates whether the application's process runs, and with inForeground set, whether it
     * runs in the foreground.
     */
    static boolean isApplicationRunning(Context context, boolean inForeground) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();

        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Matches the process whose name equals the package name, which is the
                // application's default process.
                if (context.getPackageName().equals(process.processName)) {
                    // Without inForeground, finding the process is enough; with it, the process's
                    // importance must be IMPORTANCE_FOREGROUND.
                    return !inForeground || process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }

        // No process list, or no matching entry, counts as not running.
        return false;
    }

    static String getApplicationLabel(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException exception) {
            // The application's own package is looked up, so a missing one is a broken state and
            // is thrown as an unchecked exception.
            throw new IllegalStateException(exception);
        }
    }

    static String getApplicationVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    static int getApplicationVersionCode(Context context) {
        // The cast keeps only the low 32 bits of the long version code.
        return (int) getPackageInfo(context).getLongVersionCode();
    }

    static Point getRawDisplaySize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }

    static boolean isTrue(String value) {
        // Words match in any case and digits match exactly. Null and any other text give false, so
        // isTrue and isFalse can both be false, for example for "maybe".
        return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "1".equals(value);
    }

    static boolean isFalse(String value) {
        return "false".equalsIgnoreCase(value) || "no".equalsIgnoreCase(value) || "0".equals(value);
    }

    static AlertDialog.Builder createAlertDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    static void dumpMemoryInfo(boolean collectGarbage) {
        Runtime runtime = Runtime.getRuntime();

        if (collectGarbage) {
            runtime.gc();
        }

        // Used memory is the allocated heap minus its free part, compared against the most the
        // heap may grow to.
        log(LogLevel.DEBUG, "Memory used " + (runtime.totalMemory() - runtime.freeMemory()) + " of " + runtime.maxMemory() + " bytes");
    }

    /**
     * Removes the notification the SDK posted, if any.
     */
    static void clearNotifications(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_TAG, NOTIFICATION_ID);
    }

    /**
     * Posts the SDK's notification, replacing an earlier one; touching it starts the intent.
     */
    static boolean postNotification(Context context, Intent intent, int smallIcon, String ticker, Bitmap largeIcon, String title, String text, int number) {
        if (smallIcon == 0) {
            // A notification needs a small icon, so with 0 nothing is posted and false is
            // returned.
            return false;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose ID already exists does not reset its settings, so this can run
        // on every post; the channel is named after the application label.
        notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, getApplicationLabel(context), NotificationManager.IMPORTANCE_DEFAULT));

        // With request code 0 and FLAG_UPDATE_CURRENT, a pending intent that matches an earlier
        // one is reused and takes the new extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, NOTIFICATION_CHANNEL)
            .setSmallIcon(smallIcon)
            .setTicker(ticker)
            .setLargeIcon(largeIcon)
            .setContentTitle(title)
            .setContentText(text)
            .setNumber(number)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build();

        notificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, notification);
        return true;
    }

    /**
     * @return {@code true} if the ID can name a resource or is 0, and {@code false} otherwise
     */
    static boolean setNotificationSmallIconResId(int iconResId) {
        // A resource ID carries its package in the top byte, so a non-zero top byte marks a
        // possible ID: 0x7f020001 >>> 24 is 0x7f and passes, while 5 >>> 24 is 0 and fails. 0 is
        // also accepted, which clears a set icon.
        boolean ok = iconResId == 0 || (iconResId >>> 24) != 0;

        if (ok) {
            sNotificationSmallIconResId = iconResId;
        }

        return ok;
    }

    /**
     * Returns the icon set with setNotificationSmallIconResId, else the application's icon, else
     * the system's default application icon.
     */
    static int getNotificationSmallIconResId(Context context) {
        if (sNotificationSmallIconResId != 0) {
            return sNotificationSmallIconResId;
        }

        int applicationIcon = context.getApplicationInfo().icon;
        // Falls back to the system's default icon when the application declares none, so this
        // never returns 0.
        return applicationIcon != 0 ? applicationIcon : android.R.drawable.sym_def_app_icon;
    }

    static Bitmap getNotificationLargeIconBitmap(Context context) {
        int applicationIcon = context.getApplicationInfo().icon;
        // Returns null when the application has no icon; decodeResource also yields null for a
        // resource it cannot decode.
        return applicationIcon == 0 ? null : BitmapFactory.decodeResource(context.getResources(), applicationIcon);
    }

    /**
     * Returns the game's receiver of local notifications: the first receiver its manifest
     * declares for ACTION_LOCAL_NOTIFICATION, or null when there is none.
     */
    static Class<?> getLocalNotificationReceiverClass(Context context) {
        // Limiting the query to the game's own package keeps receivers of other applications out.
        Intent intent = new Intent(ACTION_LOCAL_NOTIFICATION).setPackage(context.getPackageName());

        for (ResolveInfo resolveInfo : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            try {
                return Class.forName(resolveInfo.activityInfo.name);
            } catch (ClassNotFoundException exception) {
                // A declared class that cannot be loaded is logged, and the next receiver is
                // tried.
                log(LogLevel.WARN, exception, "Local notification receiver not found");
            }
        }

        log(LogLevel.WARN, "No local notification receiver is declared for " + ACTION_LOCAL_NOTIFICATION);
        return null;
    }

    /**
     * Pending intents match on action, data and component but not on extras, and the request code
     * is always 0. That makes the data URI with scheme ALARM_SCHEME and the given ID the only
     * thing that keeps alarms with different IDs apart.
     */
    private static PendingIntent getAlarmIntent(Context context, String id, Class<?> receiverClass, Bundle extras, int intentFlags, int flags) {
        Intent intent = new Intent(context, receiverClass)
            .setAction(ACTION_LOCAL_NOTIFICATION)
            .setData(Uri.fromParts(ALARM_SCHEME, id, null))
            .addFlags(intentFlags);

        if (extras != null) {
            intent.putExtras(extras);
        }

        return PendingIntent.getBroadcast(context, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Schedules the alarm with the given ID to send the extras to the receiver at the given time,
     * replacing an alarm of the same ID.
     */
    static boolean scheduleAlarm(Context context, String id, Class<?> receiverClass, Bundle extras, long time, int flags) {
        if (receiverClass == null) {
            return false;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP reads the time as wall-clock milliseconds and wakes the device. Because
        // FLAG_UPDATE_CURRENT yields a matching pending intent, the new alarm replaces any earlier
        // one with this ID.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, getAlarmIntent(context, id, receiverClass, extras, flags, PendingIntent.FLAG_UPDATE_CURRENT));
        return true;
    }

    static void cancelAlarm(Context context, String id, Class<?> receiverClass) {
        // FLAG_NO_CREATE returns null instead of creating an intent when none matches this ID;
        // intent flags and extras play no part in the match.
        PendingIntent alarmIntent = getAlarmIntent(context, id, receiverClass, null, 0, PendingIntent.FLAG_NO_CREATE);

        if (alarmIntent != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent);
            // Canceling the pending intent as well means a later FLAG_NO_CREATE lookup finds
            // nothing.
            alarmIntent.cancel();
        }
    }

    /**
     * Moves a time within the quiet hours to the end of those hours, local time.
     */
    static long normalizeLocalNotificationTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // Hours 22 and 23 fall in the quiet night before, and hours 0 to 8 in the quiet morning;
        // times from 9:00 until 22:00 stay unchanged.
        if (hour >= QUIET_HOURS_START || hour < QUIET_HOURS_END) {
            if (hour >= QUIET_HOURS_START) {
                // A late-evening time moves to the next day: 23:30 becomes 09:00 the following
                // morning, while 03:15 becomes 09:00 the same day.
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }

            // Minutes, seconds and milliseconds are zeroed so the result falls exactly on the
            // hour.
            calendar.set(Calendar.HOUR_OF_DAY, QUIET_HOURS_END);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }

        return calendar.getTimeInMillis();
    }

    /**
     * Downloads the URL into the file of that name, in the directory or else in the SDK's cache
     * directory, and tells the listener on the main thread.
     */
    static void downloadFile(Context context, String url, File directory, String fileName, PropellerSDKDownloader.PropellerSDKDownloaderListener listener) {
        if (directory == null) {
            // The default is a "propeller" folder in the application's cache directory, which the
            // system may clear.
            directory = new File(context.getCacheDir(), "propeller");
        }

        PropellerSDKDownloader.download(listener, new PropellerSDKDownloader.PropellerSDKDownloaderItem(url, new File(directory, fileName)));
    }
}
