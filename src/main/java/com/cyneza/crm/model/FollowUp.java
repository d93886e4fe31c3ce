/*
 * Plain data holder for a follow-up record. Gson converts it through FollowUpTypeAdapter instead
 * of reflection, so that adapter decides how JSON maps onto these fields.
 */
package com.cyneza.crm.model;

import com.cyneza.crm.analyzer.FollowUpTypeAdapter;
import com.google.gson.annotations.JsonAdapter;

@JsonAdapter(FollowUpTypeAdapter.class)
public class FollowUp {

    public int id;
    public String time;
    public String type;
    public int studentId;
    public String studentName;
    public int visit;
    public String className;
    public String statusName;
    public String contactsPhone;
    public String roomName;
    public int classId;
    public int classType;
}
