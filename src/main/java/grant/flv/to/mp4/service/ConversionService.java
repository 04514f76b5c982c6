/*
 * Runs queued video conversions one after another inside a foreground service. The queue is the
 * shared ConversionsList. Each start command posts the foreground notification and, if no task is
 * running, converts the head of the queue on a Converter AsyncTask. That task runs
 * Utility.convertVideo while a second thread reads progress from the ffmpeg log file. The progress
 * updates a per-conversion notification and is broadcast to listeners. When a conversion ends,
 * successful or failed, its head entry is removed and convertFiles starts the next one, stopping
 * the service once the queue is empty.
 */
package grant.flv.to.mp4.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.netcompss.ffmpeg4android.ProgressCalculator;
import com.netcompss.loader.LoadJNI;

import grant.flv.to.mp4.HomeActivity;
import grant.flv.to.mp4.R;
import grant.flv.to.mp4.cache.ConversionsList;
import grant.flv.to.mp4.cache.HomeActivityContext;
import grant.flv.to.mp4.model.Conversion;
import grant.flv.to.mp4.utility.FileManager;
import grant.flv.to.mp4.utility.Utility;

import java.io.File;
import java.io.IOException;

/**
 * Service class to handle conversion of file(s)
 */

public class ConversionService extends Service {

    // broadcast intent
    public static final String BROADCAST_CONVERTING = "broadcast.converting";

    // command intent to stop service
    String STOP_SERVICE_COMMAND = "STOP_SERVICE_COMMAND";

    // notification channel ID
    String FOREGROUND_SERVICE_CHANNEL = "foreground_service_channel";
    String CONVERSION_CHANNEL = "conversion_channel";

    // ID of the foreground notification and its content intent; each conversion's notification
    // and content intent take the conversion's media row ID, from 1 up
    static final int FOREGROUND_ID = -1;

    // UI thread handler
    Handler uiHandler = new Handler();

    // converter thread : calculates conversion progress
    Thread converter = null;

    // the task of the conversion that runs, or ran last
    AsyncTask<String, Integer, String> task = null;


    /**
     * Returning null means no client can bind, so the service is only driven through start
     * intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent){
        return true;
    }

    @Override
    public void onRebind(Intent intent){
        super.onRebind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public ConversionService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A start intent that carries STOP_SERVICE_COMMAND=true empties the queue, cancels the
        // running conversion and every notification, and stops the service. Execution then still
        // falls through to the foreground setup below.
        if(intent != null && intent.hasExtra(STOP_SERVICE_COMMAND)){
            if(intent.getBooleanExtra(STOP_SERVICE_COMMAND, false)){
                // clear all queued conversions
                if(ConversionsList.instance().conversion != null){
                    ConversionsList.instance().conversion.clear();
                }

                if(task != null){
                    task.cancel(true);
                }

                // kill all notification headers
                NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if(mNotifyManager != null){
                    mNotifyManager.cancelAll();
                }

                stopService();
            }
        }

        // From Android O, startForeground needs the notification to sit on an existing channel, so
        // the channel is created first.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(FOREGROUND_SERVICE_CHANNEL, getString(R.string.app_name), importance);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        Intent activityIntent = new Intent(this, HomeActivity.class);
        activityIntent.putExtra("CONVERTER", "CONVERTER");
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this intent be used only once. The request code FOREGROUND_ID keeps
        // it apart from the per-conversion content intents.
        PendingIntent pi = PendingIntent.getActivity(this, FOREGROUND_ID, activityIntent, PendingIntent.FLAG_ONE_SHOT);

        Intent killIntent = new Intent(this, ConversionService.class);
        killIntent.putExtra(STOP_SERVICE_COMMAND, true);
        // Tapping Stop sends this intent back to the service. onStartCommand then sees
        // STOP_SERVICE_COMMAND set to true and runs the stop branch. FLAG_UPDATE_CURRENT keeps the
        // extra on the reused PendingIntent.
        PendingIntent killCommand = PendingIntent.getService(this, 0,  killIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            Notification.Builder notificationBuilder = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                Notification.Action action = new Notification.Action.Builder(Icon.createWithResource(this, android.R.drawable.ic_media_play), "Stop", killCommand).build();

                notificationBuilder = new Notification.Builder(this, FOREGROUND_SERVICE_CHANNEL)
                        .setContentText(getResources().getString(R.string.prompt_conversion_in_progress))
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setAutoCancel(false)
                        .setOnlyAlertOnce(true)
                        .setContentIntent(pi)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .addAction(action);
            } else {
                notificationBuilder = new Notification.Builder(this, FOREGROUND_SERVICE_CHANNEL)
                        .setContentText(getResources().getString(R.string.prompt_conversion_in_progress))
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setAutoCancel(false)
                        .setOnlyAlertOnce(true)
                        .setContentIntent(pi)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .addAction(android.R.drawable.ic_media_play, "Stop", killCommand);
            }
            Notification notification = notificationBuilder.build();
            // The foreground notification ID is shared by both branches.
            startForeground(FOREGROUND_ID, notification);

        }else{
            // Below Android O there is no channel and no Stop action, so the notification only
            // opens HomeActivity. getNotification is the older name for build.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.setContentText(getResources().getString(R.string.prompt_conversion_in_progress))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(false)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(pi);

            Notification notification = notificationBuilder.getNotification();
            startForeground(FOREGROUND_ID, notification);
        }

        // A start command begins converting the head of the queue unless a conversion already
        // runs, which starts the next one itself. It only stops the service when the queue is empty.
        if(task == null || task.getStatus() == AsyncTask.Status.FINISHED){
            convertFiles();
        }
		// START_STICKY asks the system to restart the service after it is killed. Such a restart
		// can pass a null intent, which is why the stop check tests the intent for null.
		return START_STICKY;
    }

    /**
     * Removes the notification of every conversion still in the queue. Each notification ID is its
     * conversion's ID.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        for(int i = 0; i < ConversionsList.instance().conversion.size(); i++){
            cancelNotifications(this, ConversionsList.instance().conversion.get(i).ID);
        }
    }

    /**
     * On Android O and up, stopForeground(true) also removes the foreground notification before
     * the service stops. The per-conversion notifications use other IDs and stay.
     */
    private void stopService(){
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
            stopSelf();
        } else {
            stopSelf();
        }
    }

    /**
     * Carries no data: receivers of BROADCAST_CONVERTING only learn that progress moved.
     */
    private void broadcast() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CONVERTING);
        sendBroadcast(intent);
    }

    public static int getSize(){
        return ConversionsList.instance().conversion.size();
    }

    /**
     * Pass the conversion's ID, the same ID used for its notify calls, so the matching
     * notification goes away.
     */
    public static void cancelNotifications(Context convertingActivityContext, int ID){
        NotificationManager mNotifyMgr =
                (NotificationManager) convertingActivityContext.getSystemService(NOTIFICATION_SERVICE);

        mNotifyMgr.cancel(ID);
    }

    /**
     * Posts an "in queue" notification for the last conversion in the list, so it fits a call made
     * right after a conversion is appended. A null context falls back to the activity held by
     * HomeActivityContext.
     */
    public static void setUpNotifications(Context context){
        if(context == null){
            context = HomeActivityContext.instance().activity;
        }

        // Needs at least one queued conversion. On an empty list, get(-1) throws
        // IndexOutOfBoundsException.
        Conversion conversion = ConversionsList.instance().conversion.get(getSize()-1);
        String fileName = conversion.CONVERTED_FILE_NAME;
        // The file name is the text after the last slash, for example "/sdcard/out/clip.mp4" gives
        // "clip.mp4". A path with no slash makes lastIndexOf return -1, so the whole string is
        // kept.
        fileName = fileName.substring(fileName.lastIndexOf("/")+1, fileName.length());

        NotificationManager mNotifyManager =
                (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, String.valueOf(conversion.ID));
        mBuilder.setContentTitle(fileName)
                .setContentText(context.getResources().getString(R.string.prompt_in_queue))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOnlyAlertOnce(true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Each conversion gets its own channel, whose ID is its conversion ID as a string and
            // whose name is its file name.
            NotificationChannel notificationChannel = new NotificationChannel(String.valueOf(conversion.ID), fileName, NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mNotifyManager.createNotificationChannel(notificationChannel);

        }
        mNotifyManager.notify(conversion.ID, mBuilder.build());
    }
    /**
     * The queue is first in, first out: index 0 is converted next. An empty queue ends the service
     * instead.
     */
    public void convertFiles() {
        if(ConversionService.getSize() > 0){
            convert(ConversionsList.instance().conversion.get(0));
        }else{
            stopService();
        }
    }


    /**
     * The task is kept in a field so onStartCommand can tell whether one is still running and Stop
     * can cancel it.
     */
    public void convert(Conversion conversion){
        task = new Converter(conversion).execute();
    }

    /**
     * Converts one Conversion. The whole job runs in doInBackground, including starting the next
     * conversion, and onPostExecute adds nothing.
     */
    public class Converter extends AsyncTask<String, Integer, String> {
        LoadJNI loadJni = null;
        Conversion conversion = null;
        public Converter(Conversion conversion){
            this.conversion = conversion;
        }

        @Override
        protected String doInBackground(String... strings) {
            String fileName = conversion.CONVERTED_FILE_NAME;
            fileName = fileName.substring(fileName.lastIndexOf("/")+1, fileName.length());

            String fileStream = conversion.CONVERTED_FILE_NAME;
            // The folder keeps its trailing slash. For example "/sdcard/out/clip.mp4" gives
            // "/sdcard/out/" and a log path of "/sdcard/out/vk.log".
            String folder = fileStream.substring(0 , fileStream.lastIndexOf("/")+1);
            String logFilePath = folder + "vk.log";
            File f = new File(logFilePath);

            // The log file is created up front so ProgressCalculator has a file to read. An
            // IOException here is only printed, and the conversion still goes ahead.
            if(!f.exists()){
                FileManager.createDefaultFolder();
                try {
                    f.createNewFile();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            Intent intent = new Intent(ConversionService.this, HomeActivity.class);
            intent.putExtra("CONVERTER", "CONVERTER");
            intent.putExtra("ID", conversion.ID);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Using the conversion ID as the request code gives each conversion its own
            // PendingIntent, so tapping one notification passes that conversion's ID to
            // HomeActivity.
            final PendingIntent activity = PendingIntent.getActivity(ConversionService.this, conversion.ID, intent, PendingIntent.FLAG_ONE_SHOT);

            NotificationManager mNotifyManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(ConversionService.this, String.valueOf(conversion.ID));
            mBuilder.setContentTitle(fileName)
                    .setContentText(getResources().getString(R.string.prompt_conversion_in_progress))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(false)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(activity);

            // The channel ID matches the one setUpNotifications may have made. Creating a channel
            // whose ID already exists makes no second channel.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(String.valueOf(conversion.ID), fileName, NotificationManager.IMPORTANCE_DEFAULT);

                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.setShowBadge(true);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mNotifyManager.createNotificationChannel(notificationChannel);
            }

            // This uses the same notification ID as the queued notice, so the "in queue" text is
            // replaced in place instead of a second entry appearing.
            mNotifyManager.notify(conversion.ID, mBuilder.build());

            // Progress is read from the log file that the conversion writes in the output folder.
            final ProgressCalculator pc = new ProgressCalculator(logFilePath);
            // Every 4 s, reads progress from the log file. Values from 1 to 99 update the
            // notification on the UI thread and broadcast BROADCAST_CONVERTING. A value of 0 is
            // skipped. At 100 or more, or at an interrupt, the loop ends.
            converter = new Thread(new Runnable(){
                public void run(){
                    boolean converting = true;
                    while (converting) {
                        try {
                            final int prog = pc.calcProgress();
                            if (prog != 0 && prog < 100) {
                                // uiHandler was created on the thread that built the service, so
                                // notification updates and broadcasts run there. prog is final so
                                // this Runnable can capture it.
                                uiHandler.post(new Runnable(){
                                    public void run(){
                                        // update the bar and let the user know
                                        mBuilder.setProgress(100, prog, false);
                                        mBuilder.setContentText("(" + prog + "%)");
                                        mNotifyManager.notify(conversion.ID, mBuilder.build());
                                        broadcast();
                                    }
                                });
                            } else if (prog >= 100) {
                                converting = false;
                                // Resets the calculator's state so a later run starts from
                                // scratch.
                                pc.initCalcParamsForNextInter();
                            }

                            try {
                                Thread.sleep(4000);
                            } catch (InterruptedException ie) {
                                ie.printStackTrace();
                                break;
                            }
                        } catch (Exception e) {
                            Log.e("threadmessage", e.getMessage());
                            break;
                        }
                    }
                }
            });

            // Any uncaught error in the polling thread is only printed, and the conversion itself
            // keeps running.
            converter.setPriority(Thread.MAX_PRIORITY);
            converter.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
                public void uncaughtException(Thread th, Throwable ex) {
                    ex.printStackTrace();
                }
            });
            converter.start();
            // A fresh LoadJNI is made for each conversion.
            loadJni = new LoadJNI();

            // convertVideo blocks this background thread until the conversion ends. Its return
            // value picks the success or failure path.
            if(Utility.convertVideo(ConversionService.this, loadJni, conversion.SELECTED_FILE_PATH, conversion.CONVERTED_FILE_NAME)){
                // Waits for the polling thread to stop, which it does after reading 100 or more.
                // After that no more progress reads happen before the final notification.
                closeThread(converter);

                // Log files are cleared before the next conversion starts, because a conversion
                // that writes into the same folder reuses the vk.log path.
                Utility.clearUpLogFiles(folder);

                if(ConversionsList.instance().conversion.size() > 0){
                    ConversionsList.instance().conversion.remove(0);
                }

                // This is called before the completion notice and sets task to the next Converter.
                // With AsyncTask's default serial executor, that task's doInBackground waits until
                // this one returns. On an empty queue the service is stopped here.
                convertFiles();

                mBuilder.setContentIntent(activity);
                mBuilder.setAutoCancel(true);
                mBuilder.build().flags |= Notification.FLAG_AUTO_CANCEL;

                // setProgress(0, 0, false) removes the progress bar, so only the completion text
                // shows.
                mBuilder.setContentText(getResources().getString(R.string.prompt_conversion_complete)).setProgress(0,0,false);
                mNotifyManager.notify(conversion.ID, mBuilder.build());
                pc.initCalcParamsForNextInter();
            }else{
                // A failed or stopped run never logs 100%, so its polling thread is ended here.
                converter.interrupt();

                // After Stop the queue is empty and the notifications are gone.
                if(isCancelled()){
                    return "";
                }

                if(ConversionsList.instance().conversion.size() > 0){
                    // Removes the failed head of the queue, so that the next conversion starts.
                    ConversionsList.instance().conversion.remove(0);
                }
                convertFiles();

                // The failed conversion's notification stays, with its progress bar removed and
                // the failure text shown.
                mBuilder.setContentText(getResources().getString(R.string.prompt_conversion_failed)).setProgress(0,0,false);
                mNotifyManager.notify(conversion.ID, mBuilder.build());
            }

            return "";
        }

        @Override
        protected void onPreExecute(){

        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
        }
    }

    /**
     * Joins only a thread that is still alive. An interrupt during the join is swallowed, so the
     * method can return before the thread has ended.
     */
    private void closeThread(Thread converter){
        if (converter != null && converter.isAlive()) {
            try {
                converter.join();
            } catch (InterruptedException e) {
            }
        }
    }

}
