package br.com.evmevex.autoescolasaiquirj.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushServiceStarter extends BroadcastReceiver {

    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
       this.context = context;
       startCalendar();
    }

    public void startCalendar() {
    }
}
