package rgmt.intrum.intrumcalls;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.CallLog;
import android.support.v4.app.NotificationCompat;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Does what MainActivity and IncomingCallReciever ask for with the "act" extra: login and logout
 * with the CRM, the status refresh, the recording of conversations, and sending the queued calls
 * with their recordings. The work runs on one background thread, and the service stops when it is
 * done and no conversation is being recorded.
 */
public class CallsSyncService extends Service {
    private static final int NOTIFICATION_ID = 1;
    private static final int TIMEOUT = 30000;
    // система пишет звонок в журнал не сразу после его окончания
    private static final long CALL_LOG_DELAY = 1500;

    // запись текущего разговора переживает остановку сервиса
    private static MediaRecorder recorder = null;
    static File recordFile = null;
    // номер исходящего вызова, для имени файла записи
    private static String outgoingNumber = "";

    ExecutorService executor = null;

    private interface ActivityCall {
        void call(MainActivity activity);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Constants.createNotificationChannels(this);
        if (Constants.db == null) {
            Constants.db = new Database(getApplicationContext());
        }
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, Constants.SYNC_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("Синхронизация звонков с CRM")
                .build());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handleAct(intent);
                } catch (Exception e) {
                    Log.d("DEBUG", "CallsSyncService: ошибка: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                // пока идёт запись разговора, сервис не останавливается
                if (recorder == null) {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void handleAct(Intent intent) throws Exception {
        String act = intent.getStringExtra("act");
        Log.d("DEBUG", "CallsSyncService: act=" + act);
        if (act == null) {
            return;
        }
        switch (act) {
            case "auth":
                auth(intent.getStringExtra("domain"), intent.getStringExtra("login"), intent.getStringExtra("password"));
                break;
            case "logout":
                try {
                    crmRequest(intent.getStringExtra("domain"), "logout", null, "session_id", intent.getStringExtra("sessionId"));
                } catch (Exception e) {
                    Log.d("DEBUG", "Не удалось завершить сессию в CRM: " + e.getLocalizedMessage());
                }
                break;
            case "updateStatus":
            case "bootComplete":
                updateStatus();
                break;
            case "outgoingCall":
                outgoingNumber = intent.getStringExtra("phoneNumber");
                break;
            case "phoneState":
                phoneState();
                break;
            case "connectivityChange":
                sendDelayedTasks();
                break;
            default:
                break;
        }
    }

    private void auth(String domain, String login, String password) {
        callMainActivity(new ActivityCall() {
            @Override
            public void call(MainActivity activity) {
                activity.setAuthInProgress();
            }
        });
        boolean success = false;
        String message;
        try {
            IntrumSettings sets = Constants.db.getSettings();
            String passHash = md5(password);
            JSONObject answer = crmRequest(domain, "auth", null, "login", login, "pass_hash", passHash, "push_key", sets.push_key);
            message = answer.optString("message", "");
            if (isOk(answer)) {
                Constants.db.updateAuthSettings(domain, login, password, passHash);
                Constants.db.updateSessionSettings(answer.getString("session_id"));
                Constants.db.updateUserSettings(answer.optString("userInfo", ""));
                // звонки, сделанные до входа, не синхронизируются
                Constants.db.updateLastSyncedCallTimestamp((int) (System.currentTimeMillis() / 1000));
                savePhoneNumber(sets);
                success = true;
            }
        } catch (Exception e) {
            message = "Ошибка соединения с CRM: " + e.getLocalizedMessage();
        }
        final boolean isSuccess = success;
        final String resultMessage = message;
        callMainActivity(new ActivityCall() {
            @Override
            public void call(MainActivity activity) {
                activity.setAuthResult(isSuccess, resultMessage);
            }
        });
    }

    /**
     * Keeps the phone's own number, when the phone tells it, and saves it as SIM 1's number when
     * none is saved.
     */
    private void savePhoneNumber(IntrumSettings sets) {
        String number = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            number = Constants.normalizePhoneNumber(telephonyManager.getLine1Number());
        } catch (SecurityException e) {
            Log.d("DEBUG", "Номер телефона недоступен: " + e.getLocalizedMessage());
        }
        if (!number.isEmpty()) {
            Constants.phoneNumber = number;
            if (sets.local_phone_0.isEmpty()) {
                Constants.db.updatePhoneNumbersSetting(number, sets.local_phone_1, sets.sync_sim1_active, sets.sync_sim2_active);
            }
        }
    }

    private void updateStatus() {
        IntrumSettings sets = Constants.db.getSettings();
        if (!sets.session_id.isEmpty()) {
            try {
                JSONObject answer = crmRequest(sets.domain, "status", null, "session_id", sets.session_id, "push_key", sets.push_key);
                if (!isOk(answer)) {
                    // CRM больше не знает сессию: нужен повторный вход
                    Constants.db.updateSessionSettings("");
                    final String message = answer.optString("message", "");
                    callMainActivity(new ActivityCall() {
                        @Override
                        public void call(MainActivity activity) {
                            activity.setAuthResult(false, message);
                        }
                    });
                }
            } catch (Exception e) {
                Log.d("DEBUG", "Не удалось обновить статус: " + e.getLocalizedMessage());
            }
        }
        sendDelayedTasks();
        // периодическая проверка очереди
        Intent alarmIntent = new Intent(this, IncomingCallReciever.class).setAction("rgmt.intrum.intrumcalls.alarm");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, IncomingCallReciever.ALARM_REQUEST_CODE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
    }

    /**
     * Off hook: starts recording the conversation. Idle again: stops it, queues the new calls of
     * the call log and sends what waits. Only with a session.
     */
    private void phoneState() throws InterruptedException {
        int state = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getCallState();
        boolean hasSession = !Constants.db.getSettings().session_id.isEmpty();
        if (state == TelephonyManager.CALL_STATE_OFFHOOK && hasSession) {
            startRecording();
        } else if (state == TelephonyManager.CALL_STATE_IDLE) {
            File record = stopRecording();
            outgoingNumber = "";
            if (hasSession) {
                Thread.sleep(CALL_LOG_DELAY);
                queueNewCalls(record);
                sendDelayedTasks();
            }
        }
    }

    private void startRecording() {
        if (recorder != null) {
            return;
        }
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CallsHistory/");
        folder.mkdirs();
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        recordFile = new File(folder, name + (outgoingNumber.isEmpty() ? "" : "_" + outgoingNumber) + ".3gp");
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(recordFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            Log.d("DEBUG", "Запись разговора: " + recordFile.getName());
        } catch (Exception e) {
            Log.d("DEBUG", "Не удалось начать запись разговора: " + e.getLocalizedMessage());
            if (recorder != null) {
                recorder.release();
            }
            recorder = null;
            recordFile = null;
        }
    }

    private File stopRecording() {
        if (recorder == null) {
            return null;
        }
        try {
            recorder.stop();
        } catch (Exception e) {
            Log.d("DEBUG", "Запись разговора прервана: " + e.getLocalizedMessage());
        }
        recorder.release();
        recorder = null;
        File record = recordFile;
        recordFile = null;
        return record;
    }

    /**
     * Queues the calls of the call log after last_synced_call_timestamp (seconds) that went
     * through a SIM whose sync is on; the recording goes with the newest call, and is deleted when
     * that call is not queued.
     */
    private void queueNewCalls(File record) {
        IntrumSettings sets = Constants.db.getSettings();
        List<ContentValues> tasks = new ArrayList<>();
        int lastTimestamp = sets.last_synced_call_timestamp;
        long newestDate = -1;
        ContentValues newestTask = null;
        Cursor c = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    long date = c.getLong(c.getColumnIndexOrThrow(CallLog.Calls.DATE));
                    if (date / 1000 <= sets.last_synced_call_timestamp) {
                        continue;
                    }
                    lastTimestamp = Math.max(lastTimestamp, (int) (date / 1000));
                    int slot = getSimSlot(c.getString(c.getColumnIndexOrThrow(CallLog.Calls.PHONE_ACCOUNT_ID)));
                    ContentValues task = null;
                    if (slot == 1 ? sets.sync_sim2_active : sets.sync_sim1_active) {
                        task = new ContentValues();
                        task.put("call_date", date / 1000);
                        task.put("phone", Constants.normalizePhoneNumber(c.getString(c.getColumnIndexOrThrow(CallLog.Calls.NUMBER))));
                        task.put("local_phone", slot == 1 ? sets.local_phone_1 : sets.local_phone_0);
                        task.put("call_type", c.getInt(c.getColumnIndexOrThrow(CallLog.Calls.TYPE)));
                        task.put("duration", c.getLong(c.getColumnIndexOrThrow(CallLog.Calls.DURATION)));
                        tasks.add(task);
                    }
                    if (date > newestDate) {
                        newestDate = date;
                        newestTask = task;
                    }
                }
            } finally {
                c.close();
            }
        }
        if (record != null) {
            if (newestTask != null) {
                newestTask.put("record_path", record.getAbsolutePath());
            } else {
                record.delete();
            }
        }
        for (ContentValues task : tasks) {
            Constants.db.addSyncTask(task);
        }
        Constants.db.updateLastSyncedCallTimestamp(lastTimestamp);
    }

    /**
     * The SIM slot of a call's phone account: the subscription whose id or ICC id it names; slot 0
     * when none does.
     */
    private int getSimSlot(String accountId) {
        try {
            List<SubscriptionInfo> subscriptions = SubscriptionManager.from(this).getActiveSubscriptionInfoList();
            if (subscriptions != null && accountId != null) {
                for (SubscriptionInfo info : subscriptions) {
                    if (accountId.equals(String.valueOf(info.getSubscriptionId())) || accountId.equals(info.getIccId())) {
                        return info.getSimSlotIndex();
                    }
                }
            }
        } catch (SecurityException e) {
            Log.d("DEBUG", "SIM звонка не определена: " + e.getLocalizedMessage());
        }
        return 0;
    }

    /**
     * Sends each waiting call, with its recording, when there is a session and the connection
     * meets syncConnectionReq; a call the CRM accepted is removed with its file.
     */
    private void sendDelayedTasks() {
        IntrumSettings sets = Constants.db.getSettings();
        if (!sets.session_id.isEmpty() && isConnectionAllowed(sets.syncConnectionReq)) {
            for (ContentValues task : Constants.db.getSyncTasks()) {
                File record = new File(task.getAsString("record_path"));
                try {
                    JSONObject answer = crmRequest(sets.domain, "call", record.isFile() ? record : null,
                            "session_id", sets.session_id,
                            "date", task.getAsString("call_date"),
                            "phone", task.getAsString("phone"),
                            "local_phone", task.getAsString("local_phone"),
                            "type", task.getAsString("call_type"),
                            "duration", task.getAsString("duration"));
                    if (isOk(answer)) {
                        Constants.db.removeSyncTask(task.getAsLong("id"));
                        record.delete();
                    } else {
                        Log.d("DEBUG", "CRM не приняла звонок: " + answer.optString("message"));
                    }
                } catch (Exception e) {
                    // остальные звонки ждут следующей попытки
                    Log.d("DEBUG", "Ошибка отправки звонка: " + e.getLocalizedMessage());
                    break;
                }
            }
        }
        callMainActivity(new ActivityCall() {
            @Override
            public void call(MainActivity activity) {
                activity.updateTasksQueuedCounter();
            }
        });
    }

    private boolean isConnectionAllowed(int syncConnectionReq) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        // 0 - любое подключение, 1 - только Wi-Fi
        return network != null && network.isConnected()
                && (syncConnectionReq == 0 || network.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Calls the open MainActivity on its UI thread; nothing when none is open.
     */
    private static void callMainActivity(final ActivityCall call) {
        final MainActivity activity = Constants.mainActivity;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    call.call(activity);
                }
            });
        }
    }

    /**
     * The CRM address: https://DOMAIN.intrumnet.com, as the settings pane shows it. The system
     * property intrumcalls.crm_url replaces it, e.g. with a CRM replacement on this machine.
     */
    private static String getCrmUrl(String domain) {
        return System.getProperty("intrumcalls.crm_url", "https://" + domain + ".intrumnet.com");
    }

    /**
     * POSTs one request to the CRM: the fields (name, value, ...) go in the query string, the
     * recording, when given, is the body. The answer is a JSON object whose "status" is "ok" or
     * "error", with a "message".
     */
    private static JSONObject crmRequest(String domain, String method, File record, String... fields) throws Exception {
        StringBuilder url = new StringBuilder(getCrmUrl(domain)).append("/callsync/").append(method);
        for (int i = 0; i < fields.length; i += 2) {
            url.append(i == 0 ? '?' : '&').append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(record == null ? 0 : record.length());
            OutputStream out = connection.getOutputStream();
            if (record != null) {
                InputStream in = new FileInputStream(record);
                try {
                    copy(in, out);
                } finally {
                    in.close();
                }
            }
            out.close();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            copy(connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream(), answer);
            return new JSONObject(new String(answer.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
    }

    private static boolean isOk(JSONObject answer) {
        return "ok".equals(answer.optString("status"));
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
