/*
 * Plain data holder for a user and employee profile with public fields and no logic. Flags such as
 * isGiraffe and isPhone are strings, not booleans, and user and employee times are kept as
 * separate strings.
 */
package com.cyneza.crm.model;

public class CurrentUser {
    public int id;
    public String isGiraffe;
    public int userId;
    public String empNumber;
    public String truename;
    public String nickname;
    public int sex;
    public String phone;
    public String isPhone;
    public String email;
    public String qq;
    public String idCard;
    public String borthTime;
    public String bankCard;
    public String education;
    public String graduateSchool;
    public String joinTime;
    public String formalTime;
    public String positionLevel;
    public String remark;
    public int onJobType;
    public String createTimeUser;
    public String updateTimeUser;
    public String createTimeEmp;
    public String updateTimeEmp;
}
