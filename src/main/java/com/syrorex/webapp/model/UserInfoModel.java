/*
 * Holds a user's id, database id and name as public string fields; only the id and database id
 * have getters.
 */
package com.syrorex.webapp.model;

public class UserInfoModel {

    public String userId;
    public String userDbId;
    public String userName;

    public void setUserId(String value){
        userId = value;
    }

    public String getUserId() {return userId;}

    public String getUserDbId(){ return userDbId; }

    public void setUserDbId(String value){
        userDbId = value;
    }

    public void setUserName(String value){
        userName = value;
    }
}
