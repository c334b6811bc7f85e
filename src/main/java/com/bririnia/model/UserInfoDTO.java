/*
 * Read-only holder of a found user's id and name; userSearcheAdapter shows the name in each row.
 */
package com.bririnia.model;

/**
 * A user found by the search service.
 */
public class UserInfoDTO {

    private int iduser;
    private String name;

    public int getIduser() {
        return iduser;
    }

    public String getName() {
        return name;
    }
}
