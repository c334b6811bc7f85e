/*
 * Runs as a started service that reads the imei, the main server and the event port from the
 * account row, then asks for GPS updates with no minimum time or distance. Each location becomes
 * one text line, which a single-thread executor sends by opening a new TCP connection to the event
 * port, writing the line and closing it. onStartCommand must run first for the fields to be set,
 * and onDestroy stops the updates and shuts the executor down.
 */
package com.bririnia.controler;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import java.io.PrintWriter;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background position sharing: sends each GPS location to the event port of the main server.
 */
public class ExService extends Service implements LocationListener {

    private LocationManager locationManager;
    // One sender thread, so the positions reach the server in the order they came.
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private String imei;
    private String serverIp;
    private int portEvent;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DataBase db = new DataBase(this);
        // getID returns null before init has run, and parseInt then throws, so the service needs
        // an account row that subscribe has filled.
        int id = Integer.parseInt(db.getID());
        imei = db.getiemi(id);
        serverIp = db.getMainServer(id);
        portEvent = db.getPortEvent(id);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        // START_STICKY asks the system to restart the service if it is killed; this method then
        // runs again and reads the account afresh.
        return START_STICKY;
    }

    /**
     * getSpeed is in metres per second and is rounded to a whole number, so 5.4 m/s is sent as 5.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Same line as MainControleur.sendLocation: latitude;longitude;imei;speed;gps
        final String msg = location.getLatitude() + ";" + location.getLongitude()
                + ";" + imei + ";" + Math.round(location.getSpeed()) + ";gps";
        sender.execute(new Runnable() {
            @Override
            public void run() {
                // try-with-resources closes the socket once the line is out, and the autoflush
                // PrintWriter sends the line on println, before the close. If the connection
                // fails, the exception is caught, that position is not sent, and later positions
                // are still tried.
                try (Socket socketClient = new Socket(serverIp, portEvent)) {
                    new PrintWriter(socketClient.getOutputStream(), true).println(msg);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        // shutdown lets sends already queued finish but accepts no new ones.
        sender.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
