package com.zenrilin.recorder;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * Service with a worker thread (MessageQueueThread) and a main-thread handler. Each start intent
 * becomes worker message type 1, delayed by its int extra bbintentservice_msg_delay. Like an
 * IntentService, the service stops itself once the worker is idle, unless it is deactivated, in
 * the foreground or still has pending work.
 */
public abstract class BaseService extends Service {
    private static final String MSG_DELAY_EXTRA = "com.zenrilin.recorder.bbintentservice_msg_delay";

    private MessageQueueThread worker;
    private Handler mainHandler;
    private volatile boolean foreground = false;
    private volatile boolean stopping = false;
    private volatile boolean active = true;
    private volatile int lastStartId = 0;

    protected abstract void onMainMessage(int msgType, int command, Object object);

    protected abstract void onWorkerMessage(int msgType, int command, Object object);

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onMainMessage(msg.what, msg.arg1, msg.obj);
            }
        };
        worker = new MessageQueueThread(getClass().getSimpleName(), android.os.Process.THREAD_PRIORITY_BACKGROUND,
                new MessageQueueThread.Callback() {
                    @Override
                    public void handleMessage(QueuedMessage message) {
                        onWorkerMessage(message.what, message.arg1, message.obj);
                        stopIfIdle();
                    }
                });
        worker.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        int delay = intent != null ? intent.getIntExtra(MSG_DELAY_EXTRA, 0) : 0;
        postWorkerMessage(1, 0, intent, delay);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopping = true;
        if (worker != null) {
            worker.quit();
        }
        removeMainMessages(null);
        stopForegroundNotification();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected void postWorkerMessage(int msgType, int command, Object object, long delayMillis) {
        QueuedMessage message = new QueuedMessage();
        message.what = msgType;
        message.arg1 = command;
        message.obj = object;
        worker.enqueue(message, delayMillis);
    }

    protected void postMainMessage(int msgType, int command, Object object, long delayMillis) {
        mainHandler.sendMessageDelayed(mainHandler.obtainMessage(msgType, command, 0, object), delayMillis);
    }

    /**
     * A null token removes every queued message of the two worker types.
     */
    protected void removeWorkerMessages(Object token) {
        worker.removeMessagesWithObject(1, token);
        worker.removeMessagesWithObject(2, token);
    }

    protected void removeMainMessages(Object token) {
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(token);
        }
    }

    /**
     * True while the worker handles a message or has one queued.
     */
    protected boolean isWorkerBusy() {
        return worker != null && (worker.isBusy() || worker.hasMessages(1) || worker.hasMessages(2));
    }

    protected void startForegroundNotification(int id, Notification n) {
        startForeground(id, n);
        foreground = true;
    }

    protected void stopForegroundNotification() {
        stopForeground(true);
        foreground = false;
    }

    public boolean isForeground() {
        return foreground;
    }

    protected boolean isStopping() {
        return stopping;
    }

    protected void activate() {
        active = true;
    }

    protected void deactivate() {
        active = false;
    }

    protected boolean hasPendingWork() {
        return false;
    }

    protected int getWakeLockId() {
        return 0;
    }

    private void stopIfIdle() {
        if (active && !stopping && !foreground && !worker.hasMessages(1) && !worker.hasMessages(2) && !hasPendingWork()) {
            stopping = stopSelfResult(lastStartId);
        }
    }
}
