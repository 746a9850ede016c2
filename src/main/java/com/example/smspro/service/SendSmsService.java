/*
 * Runs a foreground Android service that polls an HTTP relay server for one SMS task at a time,
 * sends it through a chosen SIM and reports the outcome back. onStartCommand stores the login
 * codes and SIM list from the start intent in static fields, takes a partial wake lock and hands
 * run to a single-thread executor. Each loop pass GETs a task as JSON, parses it, PUTs "Sending",
 * sends the SMS and polls sendState, which SmsStatusReceiver sets from the sent broadcasts, then
 * PUTs "Success" or "Failed". The receiver also follows delivery reports and writes message state
 * to the repository, while NotificationHelper keeps one notification updated with the sent count.
 * The loop ends, and shutdownService runs, when no message has been sent for maxMinutes, when a
 * send fails or gets no result, or when the service is destroyed.
 */
package com.example.smspro.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.example.smspro.R;
import com.example.smspro.activities.MainActivity;
import com.example.smspro.datamodel.SRoom;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import device.TelephonyAccess;
import model.SmsMessage;
import storage.MessageRepository;
import storage.MessageUpdateTask;

/**
 * The service is its own Runnable: run is the polling loop given to the single-thread executor.
 */
public class SendSmsService extends Service implements Runnable {
    /**
     * Broadcast action fired once per message part when the radio reports that part sent; the
     * receiver registered in onStartCommand counts these.
     */
    private static final String MESSAGE_SENT_ACTION = "com.example.smspro.MESSAGE_SENT_ACTION";
    /**
     * Action fired once per part when a delivery report arrives; these are only counted for a
     * message whose parts were all sent.
     */
    private static final String MESSAGE_RECEIVED_ACTION = "com.example.smspro.MESSAGE_RECEIVED_ACTION";
    public PowerManager.WakeLock wakeLock;
    /**
     * Static so that a new start can find and shut down the executor of a loop begun by an earlier
     * start; run compares its captured executor with this field to tell whether it was replaced.
     */
    public static ExecutorService executor;
    /**
     * Set true on the main thread at start and posted false by shutdownService; run checks it
     * after every pass.
     */
    public static final MutableLiveData<Boolean> serviceRunning = new MutableLiveData<>();
    /**
     * Shared with SmsStatusReceiver, which queues message updates through it; sendSms inserts
     * through its DAO on the loop thread.
     */
    public static MessageRepository repository;
    //Cấu hình kết nối Internet
    public ConnectivityManager connectivityManager;
    /**
     * True while no offline notice is pending: going offline sets it false and posts the notice
     * once, and retryAfterDelay sets it true again once the network is back.
     */
    public static boolean noInternetNotified = true;
    //Cấu hình kết nối server
    public static String customerCode, accessCode;
    /**
     * Indexed by the SIMGui value of each task; run throws into its catch when that value has no
     * entry.
     */
    public static List<SubscriptionInfo> subscriptionInfos;
    //Cấu hình trạng thái gửi
    public static long startTime;
    /**
     * Idle limit in minutes from the maxTime preference, default 30; isTimedOut measures it from
     * the last confirmed send, not from the start.
     */
    public static int maxMinutes;
    /**
     * onStartCommand registers this one instance on each start, and shutdownService unregisters
     * it.
     */
    public final SmsStatusReceiver smsReceiver = new SmsStatusReceiver();
    public NotificationHelper notifier;
    /**
     * sentCount counts confirmed sends and nothing here resets it, so it carries over later
     * starts. notificationId keeps the low 32 bits of startTime, so it may be negative, and every
     * notification of one start reuses it.
     */
    public static int sentCount = 0, notificationId;
    /**
     * currentTask is replaced at the top of each loop pass; receivingTask keeps a fully sent task
     * so that its delivery reports can still update it after the loop has moved on.
     */
    public static SendTask currentTask, receivingTask;
    /**
     * State of one loop pass: the fetched JSON, the parsed message and what was reported to the
     * server for it.
     */
    public class SendTask {
        /**
         * sendStatus holds the server's TrangThaiGui value; resultStatus is "Success" or "Failed"
         * and is set before the result report.
         */
        public String taskJson, sendStatus, resultStatus;
        /**
         * URLs of the last "Sending" report and of the last report with any other status, kept as
         * built.
         */
        public String sentUrl, receivedUrl;
        public SmsMessage message;
        /**
         * HTTP code of the fetch; it stays null when the connection throws first.
         */
        public Integer responseCode;
    }

    /**
     * Replaces any earlier run: the old executor is shut down and its wake lock released before
     * new ones are made. Each step group has its own catch, so a null intent or a missing SIM list
     * ends the setup group early, leaving maxMinutes unparsed, yet the loop is still started
     * below.
     */
    @SuppressLint("WakelockTimeout")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Release Executor if exists
        try {
            if (executor != null) {
                executor.shutdown();
                executor = null;
            }
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception e) {
        }

        //Prepare variables
        try {
            // startTime and notificationId are set together: startTime is the time shown on every
            // notification, notificationId the id shared by the foreground notification and all
            // later updates.
            notificationId = (int)(startTime = Calendar.getInstance().getTimeInMillis());
            notifier = new NotificationHelper();
            repository = new MessageRepository(getApplication());
            // One thread means one loop per executor; a later start calls shutdown on it, and the
            // running loop sees that through its isShutdown checks.
            executor = Executors.newSingleThreadExecutor();
            PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_name) + "::SendSmsService");
            //Register receiver
            IntentFilter filter = new IntentFilter();
            filter.addAction(MESSAGE_SENT_ACTION);
            filter.addAction(MESSAGE_RECEIVED_ACTION);
            // From Android 13 the receiver is registered as not exported; the PendingIntents name
            // this package, so the sent and delivery broadcasts still reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(smsReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(smsReceiver, filter);

            //Get subscriptions and init
            customerCode = intent.getExtras().getString("makh_inputKey");
            accessCode = intent.getExtras().getString("code_inputKey");
            subscriptionInfos = intent.getExtras().getParcelableArrayList("subinfolist_inputKey");
            // Throws when the SIM list extra is missing, which skips reading maxTime below.
            Objects.requireNonNull(subscriptionInfos);
            // maxTime is stored as a string, so it is parsed here; a non-numeric value throws into
            // the catch.
            maxMinutes = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("maxTime", "30"));
        } catch (Exception e) {
        }

        //Start service and loop
        try {
            // Acquired without a timeout; shutdownService releases it.
            wakeLock.acquire();
            serviceRunning.setValue(true);
            // Starts in the foreground with the indeterminate default notification; later notify
            // calls reuse notificationId and replace it.
            startForeground(notificationId, NotificationHelper.defaultNotification(notifier));
            executor.execute(this);
        } catch (Exception e) {
        }

        // A restart by the system brings the start intent back, with its login and SIM list.
        return START_REDELIVER_INTENT;
    }
    @SuppressLint("MissingPermission")
    @Override
    public void run() {
        // A new start shuts this loop's executor down and puts another in its place.
        ExecutorService loopExecutor = executor;
        // idleStartTime is reset only after a confirmed send, so passes that fetch nothing all
        // count toward the idle limit.
        long idleStartTime = Calendar.getInstance().getTimeInMillis();

        do {
            try {

                //Init task
                currentTask = new SendTask();

                //Check Internet connection
                if (!isNetworkAvailable()) {
                    // Posts the offline notice once per outage; the flag blocks repeats until
                    // retryAfterDelay sees the network return.
                    if (noInternetNotified) {
                        noInternetNotified = false;
                        notifier.notify(notifier.buildStatusNotification("Không có kết nối Internet", false, false));
                    }
                    retryAfterDelay(idleStartTime);
                    continue;
                }

                //Get task from server
                boolean fetchResult = fetchTask();
                // A failed fetch, JSON that does not parse, or a TrangThaiGui other than "NA" or
                // "Sending" skips the pass, and nothing is reported to the server for it.
                if (!fetchResult || !parseTaskJson() || (!currentTask.sendStatus.equals("NA") && !currentTask.sendStatus.equals("Sending"))) {
                    retryAfterDelay(idleStartTime);
                    continue;
                }

                //Report sending status
                if (!reportStatus("Sending")) {
                    // The SMS is only sent once the server has answered the "Sending" report with
                    // 204.
                    retryAfterDelay(idleStartTime);
                    continue;
                }

                //Send message and wait for the sent result
                // simIndex from the server indexes the subscription list passed in the start
                // intent. An out-of-range index throws into the catch below.
                smsReceiver.sendSms(subscriptionInfos.get(currentTask.message.simIndex).getSubscriptionId());
                boolean success = false;
                // Polls every 500 ms while i counts 10000 down to 1000: 19 polls, so the sent
                // broadcasts of all parts get at most 9.5 s.
                for (int i = 10000; i > 500; i -= 500) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {}

                    // sendState 1 or 2 is set by SmsStatusReceiver on the main thread once every
                    // part has reported.
                    if (currentTask.message.sendState == 1) {
                        // Only a confirmed send restarts the idle timer.
                        idleStartTime = Calendar.getInstance().getTimeInMillis();
                        sentCount++;
                        notifier.notify(NotificationHelper.sendingNotification(notifier));
                        success = true;
                        break;
                    }

                    if (currentTask.message.sendState == 2)
                        break;
                }
                // A failed send, or no result within the wait, leaves the do-while here and skips
                // the result report; the check after the loop then calls shutdownService.
                if (!success)
                    break;
            } catch (Exception e) {
                // Unlike the continue paths, a thrown exception falls through to the result report
                // below; if no message was parsed, reading its sendState throws there and the
                // outer catch ends the loop.
                retryAfterDelay(idleStartTime);
            }

            try {
                //Report and wait for next task
                currentTask.resultStatus = currentTask.message.sendState == 1? "Success" : "Failed";
                // The result report is retried every 500 ms, or after the 2 s delay while offline,
                // until the server answers 204 or the service shuts down at the time limit.
                while (!loopExecutor.isShutdown()) {
                    if (!isNetworkAvailable()) {
                        if (noInternetNotified) {
                            noInternetNotified = false;
                            notifier.notify(notifier.buildStatusNotification("Không có kết nối Internet", false, false));
                        }

                        retryAfterDelay(idleStartTime);
                        continue;
                    }

                    boolean reportResult = reportStatus(currentTask.resultStatus);
                    if (reportResult)
                        break;
                    else {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {}

                        if (isTimedOut(idleStartTime))
                            shutdownService();
                    }
                }

            } catch (Exception e) {
                break;
            }
            // A 2 s pause before the next fetch, which also applies the idle limit.
            retryAfterDelay(idleStartTime);
        } while (serviceRunning.getValue() && !loopExecutor.isShutdown());
        // A loop replaced by a new start leaves the new one running.
        if (loopExecutor == executor)
            shutdownService();
    }

    /**
     * GETs the next task and returns true only for a 200 reply with a non-empty body, which is
     * stored in currentTask.taskJson. responseCode is recorded for a non-200 or empty reply; any
     * exception, a timeout included, returns false.
     */
    public final boolean fetchTask() {
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        Uri builtUri = serverUri(this).buildUpon()
                .appendQueryParameter("makhachhang", customerCode)
                .appendQueryParameter("code", accessCode)
                .build();

        try {
            //Connect to server
            URL url = new URL(builtUri.toString());
            // run sets currentTask before each fetch; a null here throws into the catch and
            // returns false.
            Objects.requireNonNull(currentTask);
            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setDoInput(true);
            // Connect and read each time out after 5 s, so a stalled server costs roughly 10 s per
            // attempt.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.connect();

            //Read response
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                currentTask.responseCode = urlConnection.getResponseCode();
                return false;
            }
            // Decoded in the platform default charset, which is UTF-8 on Android.
            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), Charset.defaultCharset()));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line gets a trailing newline, so a one-line body such as {...} is stored
                // as {...} followed by a newline, which the JSON parser ignores.
                stringBuilder.append(line).append("\n");
            }

            //Finish
            String result = null;
            if (stringBuilder.length() != 0) {
                result = stringBuilder.toString();
            }

            if (result != null) {
                currentTask.taskJson = result;
                currentTask.responseCode = urlConnection.getResponseCode();
            } else {
                //Nothing returned
                currentTask.responseCode = urlConnection.getResponseCode();
                return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {}
            }
        }

        return true;
    }
    /**
     * Fills currentTask.message and sendStatus from the fetched JSON; false when taskJson is
     * empty, is not a JSON object, or lacks a needed field.
     */
    public final boolean parseTaskJson() {
        try {
            if (currentTask != null && currentTask.taskJson != null && !TextUtils.isEmpty(currentTask.taskJson)) {
                JSONObject message = new JSONObject(currentTask.taskJson);
                // isNull is true both for a missing key and for a JSON null.
                if (message.isNull("SoDienThoai") || message.isNull("NoiDung"))
                    return false;

                String phoneNumber = message.getString("SoDienThoai");
                String body = message.getString("NoiDung");
                // getInt also accepts a numeric string; a missing SIMGui or TrangThaiGui throws,
                // and the catch returns false.
                int simSelected = message.getInt("SIMGui");

                //Parse message
                currentTask.message = new SmsMessage(body, phoneNumber);
                // The message is assigned before TrangThaiGui is read, so a false from that read
                // still leaves a parsed message on currentTask.
                currentTask.message.simIndex = simSelected;
                currentTask.sendStatus = message.getString("TrangThaiGui");
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }
    /**
     * PUTs the status with the login codes as query parameters and no body; true only for 204 No
     * Content. Any other code or an exception gives false, and run retries.
     */
    public final boolean reportStatus(String status) {
        HttpURLConnection urlConnection = null;
        boolean result = false;

        try {
            boolean isSend = TextUtils.equals(status,"Sending");

            //Build URI
            Uri builtUri = serverUri(this).buildUpon()
                    .appendQueryParameter("makhachhang", customerCode)
                    .appendQueryParameter("code", accessCode)
                    .appendQueryParameter("status", status)
                    .build();

            //Report
            URL url = new URL(builtUri.toString());
            // The built URL is kept on the task: in sentUrl for "Sending", in receivedUrl for
            // "Success" or "Failed".
            if (isSend)
                currentTask.sentUrl = url.toString();
            else
                currentTask.receivedUrl = url.toString();
            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setRequestMethod("PUT");
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.connect();
            Objects.requireNonNull(currentTask);
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT)
                result = true;
        } catch (Exception e) {
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    /**
     * May run more than once, from the loop and again from onDestroy; the second unregister throws
     * IllegalArgumentException, which is ignored. The final notice has a full progress bar and can
     * be swiped away.
     */
    public final void shutdownService() {
        try {
            //Dispose WakeLock
            serviceRunning.postValue(false);
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();

            //Dispose receivers
            try {
                unregisterReceiver(smsReceiver);
            } catch (IllegalArgumentException e) {}

            //Update the notification
            notifier.notify(notifier.buildStatusNotification("Dịch vụ đã ngừng", false, true));

            //Stop foreground but keep the last notification
            stopForeground(false);

            //Stop executor
            executor.shutdown();
        } catch (Exception e) {
        }
    }
    /**
     * Example: maxMinutes 30 gives 1,800,000 ms, so the limit is reached 30 minutes after the last
     * confirmed send or after the loop began.
     */
    public final boolean isTimedOut(long idleStartTime) {
        long timeoutDuration = TimeUnit.MINUTES.toMillis(maxMinutes);
        return (Calendar.getInstance().getTimeInMillis() - idleStartTime >= timeoutDuration);
    }
    /**
     * Sleeps 2 s, ends the service if idle too long, and restores the sending notice after an
     * outage. It does not stop its caller; run leaves its loops through the isShutdown checks.
     */
    public final void retryAfterDelay(long idleStartTime) {
        //Sleep and retry
        long delayTime = TimeUnit.SECONDS.toMillis(2);
        try {
            Thread.sleep(delayTime);
        } catch (InterruptedException e) {}

        //Stop service if timed out
        if (isTimedOut(idleStartTime))
            shutdownService();

        //Check if has Internet
        if (!noInternetNotified && isNetworkAvailable()) {
            // Only after an outage notice: the flag is reset and the sending notification replaces
            // the offline one.
            noInternetNotified = true;
            notifier.notify(NotificationHelper.sendingNotification(notifier));
        }
    }

    /** The relay server's address: the "server" setting, the vendor's server by default. */
    public static Uri serverUri(Context context) {
        // The setting is read on every call, so a changed server address applies from the next
        // request.
        return Uri.parse(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("server", "https://api.sms-relay.example") + "/Api/PhoneConnect?");
    }

    /**
     * From Android 6 a network counts only when it offers Internet and the system has validated
     * it; older versions accept any connected active network. No active network gives false.
     */
    public final boolean isNetworkAvailable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (connectivityManager == null)
                connectivityManager = getSystemService(ConnectivityManager.class);
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                return networkCapabilities != null && (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
            }
        } else {
            if (connectivityManager == null)
                connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null)
                return connectivityManager.getActiveNetworkInfo().isConnected();
        }
        return false;
    }

    /**
     * Started-only service: returning null means clients cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Stops the loop, releases the wake lock and unregisters the receiver when the system or a
     * stopService call destroys the service.
     */
    @Override
    public void onDestroy() {
        shutdownService();
        super.onDestroy();
    }

    /**
     * Builds and posts the service's notifications, all under notificationId on channel
     * SERVICE_CHANNEL, so each post replaces the one shown.
     */
    public class NotificationHelper {
        public final NotificationManagerCompat notificationManager;
        /**
         * On Android 8 and up creates SERVICE_CHANNEL with high importance and the default sound;
         * older versions have no channels, so both channel steps are skipped there.
         */
        public NotificationHelper() {
            notificationManager = NotificationManagerCompat.from(SendSmsService.this);

            //Create notification channel if android version >= Oreo
            Uri sound = Settings.System.DEFAULT_NOTIFICATION_URI;
            AudioAttributes audioAttributes = Notification.AUDIO_ATTRIBUTES_DEFAULT;
            NotificationChannel channel = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channel = new NotificationChannel("SERVICE_CHANNEL", "Dịch vụ chạy nền", NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("Kết nối với phần mềm Sms Pro (trên máy tính) và gửi tin nhắn tự động theo thời gian thực");
                channel.setGroup(null);
                channel.setShowBadge(true);
                channel.setSound(sound, audioAttributes);
                channel.enableLights(false);
                channel.setLightColor(Color.TRANSPARENT);
                channel.setVibrationPattern(null);
                channel.enableVibration(true);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                notificationManager.createNotificationChannel(channel);
        }

        /**
         * Tapping any notification opens MainActivity through a PendingIntent with request code 0;
         * the time shown is startTime, the service start, not the moment of posting.
         */
        public final NotificationCompat.Builder createBuilder(String title, String content, Boolean ongoing, Boolean autoCancel) {
            //On notification clicked
            Intent intent = new Intent(SendSmsService.this, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(SendSmsService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getService(), "SERVICE_CHANNEL");

            //Set content title, text
            builder.setContentTitle(title);
            builder.setContentText(content);
            builder.setSmallIcon(R.drawable.ic_sms_service);
            builder.setWhen(startTime);
            builder.setContentIntent(pendingIntent);

            //Visibility and priority
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);

            //Sub content
            builder.setSubText("Nhấn vào thông báo để mở app");

            //Set on going
            // A null ongoing leaves the flag as the builder set it.
            if (ongoing != null)
                builder.setOngoing(ongoing);

            if (autoCancel != null)
                builder.setAutoCancel(autoCancel);

            return builder;
        }
        /**
         * Used for the offline and stopped notices. The indeterminate argument is passed to
         * createBuilder as autoCancel, ongoing is left at the builder default, and the bar is
         * drawn determinate.
         */
        public final Notification buildStatusNotification(String title, boolean indeterminate, boolean updatePercents) {
            // percent is twice sentCount, so 5 sent shows as 5 of 10. With updatePercents the bar
            // is full, 5 of 5, and sentCount stays.
            int percent = sentCount + sentCount;
            if (updatePercents)
                percent = sentCount;
            NotificationCompat.Builder builder = createBuilder(title, "Đã gửi " + sentCount + " SMS", null, indeterminate);
            builder.setProgress(percent, sentCount, false);
            return builder.build();
        }
        /**
         * Uses the foreground notification's id, so every post updates the shown notification
         * instead of adding another.
         */
        public final void notify(Notification notification) {
            notificationManager.notify(notificationId, notification);
        }
        /**
         * Shown at start: ongoing, with an indeterminate bar and the notifyTitleDefault string as
         * title.
         */
        public static Notification defaultNotification(NotificationHelper helper) {
            NotificationCompat.Builder builder = helper.createBuilder(helper.getService().getString(R.string.notifyTitleDefault),
                    "Đã gửi " + sentCount + " SMS", true, null);
            builder.setProgress(0, 0, true);
            return builder.build();
        }
        /**
         * Posted after each confirmed send and when the network returns: ongoing, indeterminate,
         * with the current count.
         */
        public static Notification sendingNotification(NotificationHelper helper) {
            String content = "Đã gửi " + sentCount + " SMS";
            NotificationCompat.Builder builder = helper.createBuilder("Đang gửi tin nhắn trong nền", content, true, true);
            builder.setProgress(0, 0, true);
            return builder.build();
        }

        /**
         * Gives the static builders and createBuilder the outer service as their Context.
         */
        private SendSmsService getService() {
            return SendSmsService.this;
        }
    }

    /**
     * Turns per-part sent and delivery broadcasts into message states. sendSms sets partCount and
     * resets sentResults; a full set of sent results decides sendState and, on success, opens the
     * delivery phase on receivingTask.
     */
    public class SmsStatusReceiver extends BroadcastReceiver {
        /**
         * Number of parts of the message now being sent; sendSms sets it before the PendingIntents
         * are built, as their count follows it.
         */
        public int partCount;
        /** partCount of the message waiting for its delivery reports. */
        public int receivedPartCount;
        /**
         * Each entry is 1 for a part reported RESULT_OK and 2 for any other code, one entry per
         * broadcast.
         */
        public ArrayList<Integer> sentResults, receivedResults;
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (Objects.requireNonNull(intent.getAction())) {
                case MESSAGE_SENT_ACTION:
                    if (currentTask == null || currentTask.message == null)
                        break;
                    // The broadcasts carry no part index, so parts are counted rather than
                    // matched: for a 3-part message the third sent broadcast triggers the decision
                    // below.
                    sentResults.add(getResultCode() == Activity.RESULT_OK ? 1 : 2);
                    // The outcome is decided only once every part has reported. One failed part
                    // marks the whole message failed (sendState 2). statusDetail keeps the result
                    // code of the last broadcast.
                    if (sentResults.size() == partCount) {
                        int failedCount = 0;
                        for (int code : sentResults)
                            if (code == 2)
                                failedCount++;

                        if (failedCount > 0) {
                            currentTask.message.sendState = 2;
                            currentTask.message.statusDetail = "SentCode: " + getResultCode();
                            receivingTask = null;
                        } else {
                            currentTask.message.sendState = 1;
                            // deliveryState 0 means waiting for delivery reports; sendSms had set
                            // it to -1.
                            currentTask.message.deliveryState = 0;
                            // Hands the task to the delivery phase so its reports still apply
                            // after run moves to a new currentTask; the part count is copied for
                            // that task.
                            receivingTask = currentTask;
                            receivedResults = new ArrayList<>();
                            receivedPartCount = partCount;
                        }
                        // The database write runs on the SRoom write executor, off the main thread
                        // that calls onReceive.
                        SRoom.databaseWriteExecutor.execute(new MessageUpdateTask(repository, currentTask.message));
                    }
                    break;
                case MESSAGE_RECEIVED_ACTION:
                    // Delivery reports are only counted while a fully sent message waits for them;
                    // otherwise they are dropped.
                    if (receivingTask == null || receivingTask.message == null)
                        break;
                    receivedResults.add(getResultCode() == Activity.RESULT_OK ? 1 : 2);
                    if (receivedResults.size() == receivedPartCount) {
                        int failedCount = 0;
                        for (int code : receivedResults)
                            if (code == 2)
                                failedCount++;

                        if (failedCount > 0) {
                            receivingTask.message.deliveryState = 2;
                            // Keeps any SentCode detail and appends the delivery code after a
                            // space.
                            String prev = receivingTask.message.statusDetail == null? "" : receivingTask.message.statusDetail + " ";
                            receivingTask.message.statusDetail = prev + "ReceivedCode: " + getResultCode();
                        } else
                            receivingTask.message.deliveryState = 1;

                        SRoom.databaseWriteExecutor.execute(new MessageUpdateTask(repository, receivingTask.message));
                        // Ends the delivery phase, so further reports are dropped until the next
                        // successful send.
                        receivingTask = null;
                    }
                    break;
            }
        }

        /**
         * Runs on the loop thread: resets the states, inserts the message, builds the
         * PendingIntents from its row id and hands all parts to the SIM's SmsManager. The results
         * arrive later through onReceive.
         */
        public void sendSms(int subId) {
            currentTask.message.timestamp = Calendar.getInstance().getTimeInMillis();
            // sendState 0 is pending, the state run keeps polling through; deliveryState -1 means
            // no delivery phase yet.
            currentTask.message.sendState = 0;
            currentTask.message.deliveryState = -1;
            currentTask.message.subscriptionId = subId;

            // A synchronous insert; the returned row id, cast to int, becomes the message id and
            // the PendingIntent request code.
            int uid = (int)repository.messageDao.insert(currentTask.message);
            currentTask.message.id = uid;
            SmsManager smsManager = TelephonyAccess.getSmsManager(SendSmsService.this, subId);

            ArrayList<String> parts = smsManager.divideMessage(currentTask.message.message);
            // Must be set before buildPendingIntents, which makes one intent per part, and before
            // any sent broadcast arrives.
            partCount = parts.size();

            ArrayList<PendingIntent> sentIntents = buildPendingIntents(currentTask.message.id, MESSAGE_SENT_ACTION);
            ArrayList<PendingIntent> receivedIntents = buildPendingIntents(currentTask.message.id, MESSAGE_RECEIVED_ACTION);

            // The sent result list is reset before the send call, and the delivery list once the
            // message is sent. onReceive adds one entry per part to them.
            sentResults = new ArrayList<>();
            // A null service center address makes the SIM's default center be used.
            smsManager.sendMultipartTextMessage(currentTask.message.phone, null, parts, sentIntents, receivedIntents);
        }
        /**
         * Action, package and request code are the same for every part, so getBroadcast returns
         * one PendingIntent repeated partCount times, and each part still fires it once. The sent
         * and delivery lists differ by action, so they do not collide.
         */
        @SuppressLint("UnspecifiedImmutableFlag")
        public ArrayList<PendingIntent> buildPendingIntents(int smsUId, String action) {
            Intent intent = new Intent(action);
            // Naming this package lets the broadcast reach the receiver even though it is
            // registered as not exported.
            intent.setPackage(getPackageName());
            ArrayList<PendingIntent> intents = new ArrayList<>();
            for (int i = 0; i < partCount; i++) {
                intents.add(PendingIntent.getBroadcast(SendSmsService.this, smsUId, intent,Build.VERSION.SDK_INT >= Build.VERSION_CODES.M? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));
            }
            return intents;
        }
    }
}
