/*
 * On any broadcast it receives, schedules a repeating wall-clock alarm that fires PushVerifier
 * every fifteen minutes, with the first firing now.
 */
package br.com.evmevex.autoescolasaiquirj.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class PushServiceStarter extends BroadcastReceiver {

    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
       // startCalendar reads this field, so it must be set before that call.
       this.context = context;
       startCalendar();
    }

    public void startCalendar() {
        Calendar calendario = Calendar.getInstance();
        Intent intent = new Intent(context, PushVerifier.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent, so each new
        // schedule replaces the previous alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendario.getTimeInMillis(),
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
    }
}
