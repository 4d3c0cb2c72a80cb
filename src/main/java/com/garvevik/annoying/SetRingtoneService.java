package com.garvevik.annoying;

import android.app.IntentService;
import android.content.Intent;

/** (skeleton: to be completed) */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() { super("SetRingtoneService"); }
    @Override protected void onHandleIntent(Intent intent) { }
}
