/*
 * Plain data holder for a campus record, with public fields, ids as ints and times as strings, and
 * no logic.
 */
package com.cyneza.crm.model;

public class Campus {
    public int id;
    public int schoolId;
    public String schoolName;
    public String name;
    public String phone;
    public String tel;
    public String fax;
    public String email;
    public String address;
    public int parentId;
    public int companyId;
    public int regionId;
    public int ownerId;
    public int areaId;
    public int funcId;
    public int type;
    public String createTime;
    public String updateTime;

    @Override
    public String toString() {
        // Defers to Object's toString, so it prints the class name and hash code, not the fields.
        return super.toString();
    }
}
