/*
 * Read-only holder for the login answer, which LoginProgresse builds with Gson by matching JSON
 * keys to these field names. DataBase.subscribe copies every field into the account row, where the
 * two ports go into integer columns.
 */
package com.bririnia.model;

/**
 * The login answer: the main server with its two TCP ports, the update flag and message, and the
 * info message.
 */
public class LoginDTO {

    private String mainServer;
    private int portRegVisb;
    private int portEvent;
    private String update;
    private String msgUpdate;
    private String msg;

    public String getMainServer() {
        return mainServer;
    }

    public int getPortRegVisb() {
        return portRegVisb;
    }

    public int getPortEvent() {
        return portEvent;
    }

    public String getUpdate() {
        return update;
    }

    public String getMsgUpdate() {
        return msgUpdate;
    }

    public String getMsg() {
        return msg;
    }
}
