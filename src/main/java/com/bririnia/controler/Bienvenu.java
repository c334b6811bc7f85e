/*
 * Startup screen that opens the local DataBase, takes an id from init, and checks that id's
 * subscription value. It routes to MainControleur when the value is "ok" and to LoginProgresse
 * otherwise, finishing itself either way so Back does not return here.
 */
package com.bririnia.controler;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bririnia.R;

public class Bienvenu extends Activity {

    private DataBase db;
    private int id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bienvenu);
        db =  new DataBase(this);
        // init has to run first, because checkSubscribe reads the subscription stored under this
        // id.
        id = db.init();
        if (checkSubscribe()) {
            Intent configIntent = new Intent(Bienvenu.this, MainControleur.class);
            startActivity(configIntent);
            finish();
        } else {
            Intent subuscribIntent = new Intent(Bienvenu.this, LoginProgresse.class);
            startActivity(subuscribIntent);
            finish();
        }


    }


    private boolean checkSubscribe() {
        // The comparison ignores case, so "OK" or "Ok" also send the user to MainControleur.
        return db.getSubscribe(id).equalsIgnoreCase("ok");
    }


    /**
     * Scans running processes for com.bririnia. On the first match it shows a dialog whose button
     * closes this activity, then stops scanning.
     */
    private boolean getApp(){
        boolean isRun=false;
        ActivityManager manager = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);

        for(ActivityManager.RunningAppProcessInfo app :  manager.getRunningAppProcesses()){
            if(app.processName.equals("com.bririnia")){
                isRun=true;

                new AlertDialog.Builder(this)
                        .setTitle("Delete entry")
                        .setMessage("Delet Taba3ni and contiune ")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Bienvenu.this.finish();
                            }
                        })
                        .setIcon(R.drawable.alert)
                        .show();

                // Stopping here means at most one dialog appears, even if more than one process
                // has that name.
                break;
            }
            // Only processes checked before a match are logged, because the matching process
            // breaks out of the loop before this line.
            Log.d("app",app.processName);
        }

        return isRun;
    }
}
