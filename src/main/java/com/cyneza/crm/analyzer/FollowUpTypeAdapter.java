/*
 * Builds a FollowUp from one JSON object with Gson's streaming reader, matching each key by exact
 * name and assigning the matching field. Keys may come in any order; a repeated key overwrites the
 * earlier value, and unknown keys are skipped so the reader stays aligned. Every known value is
 * read with nextString, so each one must be a JSON string or number. The numeric fields are parsed
 * from that text. studentId, classId, classType and visit keep their prior value on bad text,
 * while id does not.
 */
package com.cyneza.crm.analyzer;

import com.cyneza.crm.model.FollowUp;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class FollowUpTypeAdapter extends TypeAdapter<FollowUp> {
    @Override
    public void write(JsonWriter out, FollowUp value) throws IOException {

    }

    @Override
    public FollowUp read(JsonReader reader) throws IOException {
        // Fields whose keys are absent keep whatever FollowUp sets on construction.
        FollowUp followUp = new FollowUp();
        // The reader must sit at the start of an object, or beginObject throws
        // IllegalStateException.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "contactsPhone":
                    // nextString returns a JSON number as text, e.g. 5 gives "5"; a JSON null
                    // throws IllegalStateException.
                    followUp.contactsPhone = reader.nextString();
                    break;
                case "studentId":
                    try {
                        // Both "12" and 12 give 12; "" or "abc" is caught below. The value has
                        // already been consumed, so the next nextName still lines up.
                        followUp.studentId = Integer.parseInt(reader.nextString());
                    } catch (NumberFormatException e) {
                        // keep the default value
                    }
                    break;
                case "type":
                    followUp.type = reader.nextString();
                    break;
                case "time":
                    followUp.time = reader.nextString();
                    break;
                case "id":
                    // No catch here, so a non-numeric id ends read with NumberFormatException.
                    followUp.id = Integer.parseInt(reader.nextString());
                    break;
                case "statusName":
                    followUp.statusName = reader.nextString();
                    break;
                case "className":
                    followUp.className = reader.nextString();
                    break;
                case "classId":
                    try {
                        followUp.classId = Integer.parseInt(reader.nextString());
                    } catch (NumberFormatException e) {
                        // keep the default value
                    }
                    break;
                case "classType":
                    try {
                        followUp.classType = Integer.parseInt(reader.nextString());
                    } catch (NumberFormatException e) {
                        // keep the default value
                    }
                    break;
                case "roomName":
                    followUp.roomName = reader.nextString();
                    break;
                case "visit":
                    try {
                        followUp.visit = Integer.parseInt(reader.nextString());
                    } catch (NumberFormatException e) {
                        // keep the default value
                    }
                    break;
                case "studentName":
                    followUp.studentName = reader.nextString();
                    break;
                default:
                    // skipValue consumes a nested object or array whole, leaving the reader at the
                    // next name.
                    reader.skipValue();
                    break;
            }
        }
        // Consumes the closing brace so a caller reading an array of follow-ups continues at the
        // next element.
        reader.endObject();

        return followUp;
    }
}
