/*
 * Read-only holder of one invitation: four private fields exposed through getters, with no setters
 * or constructor to set them.
 */
package com.bririnia.model;

/**
 * A pending invitation: its id, the sender's name, the date and the message.
 */
public class InvitationDTO {

    private int id;
    private String name;
    private String date;
    private String msg;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public String getMsg() {
        return msg;
    }
}
