/*
 * Plain data holder for a feedback type entry, with public fields and no logic.
 */
package com.cyneza.crm.model;

public class FeedbackType {

    public int id;
    public String name;
    public int value;
    public String description;
    public int sort;
    public int type;
    public int pid;
    public int schoolId;
    public String createTime;
}
