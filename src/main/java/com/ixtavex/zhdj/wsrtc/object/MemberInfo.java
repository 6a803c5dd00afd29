/*
 * A plain bean of four string fields, each with a getter and setter that store and return the
 * value unchanged; a new instance has all four null, and no field is required or checked.
 */
package com.ixtavex.zhdj.wsrtc.object;

public class MemberInfo {
    private String userId;
    private String userName;
    private String userPhoto;
    private String userPhone;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public void setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }
}
