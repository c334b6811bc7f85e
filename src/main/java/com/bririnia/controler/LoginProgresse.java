/*
 * Reads the device id, then an AsyncTask fetches the login JSON for it in the background and
 * parses it with Gson into a LoginDTO. Back on the main thread, a non-null result is stored in the
 * account row, MainControleur is opened and this screen finishes. A null result hides the progress
 * bar and shows the failure text.
 */
package com.bririnia.controler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.bririnia.R;
import com.bririnia.model.LoginDTO;
import com.bririnia.util.Config;
import com.google.gson.Gson;

/**
 * Login screen, opened by Bienvenu while the device is not subscribed. It logs the device id in
 * with the server, stores the answer and opens MainControleur; on failure it shows a message and
 * stays.
 */
public class LoginProgresse extends Activity {

    private DataBase db;
    private String imei;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_progresse);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId needs the READ_PHONE_STATE permission, which AppHost grants before each
        // test.
        imei = telephonyManager.getDeviceId();
        db = new DataBase(this);
        new Login().execute();
    }

    private class Login extends AsyncTask<Void, Void, LoginDTO> {

        @Override
        protected LoginDTO doInBackground(Void... params) {
            try {
                // An unknown device or no server gives "[]", which is no login object.
                return new Gson().fromJson(MainControleur.readUrl(Config.loginWs + imei), LoginDTO.class);
            } catch (Exception e) {
                // Any error, whether a network failure or JSON that is not an object, ends as null
                // and so as the failure message.
                return null;
            }
        }

        @Override
        protected void onPostExecute(LoginDTO login) {
            if (login == null) {
                findViewById(R.id.loginProgress).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.loginMsg)).setText("Echec de connexion, ressayer plus tard !");
            } else {
                // init creates the row on the first login or returns the existing id, so subscribe
                // always writes into the same row.
                db.subscribe(db.init(), imei, login);
                startActivity(new Intent(LoginProgresse.this, MainControleur.class));
                // finish takes this screen off the back stack, so pressing back from
                // MainControleur does not return to the login.
                finish();
            }
        }
    }
}
