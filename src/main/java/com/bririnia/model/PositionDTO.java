/*
 * Read-only holder for one friend's last position, with getters only. speed is a boxed Double, so
 * it stays null when it is not set, while latitude and longitude default to 0.
 */
package com.bririnia.model;

/**
 * A friend's last known position, as the position service lists it.
 */
public class PositionDTO {

    private int idUser;
    private String name;
    private String icon;
    private String time;
    private String adresse;
    private double latitude;
    private double longitude;
    // km/h
    private Double speed;

    public int getIdUser() {
        return idUser;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getTime() {
        return time;
    }

    public String getAdresse() {
        return adresse;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Double getSpeed() {
        return speed;
    }
}
