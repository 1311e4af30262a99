/*
 * Wraps a JSONArray of receipt templates and reads them by index.
 */
package com.example.swsdumper.data.local;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReceiptParams
{
    private final JSONArray Templates;

    public ReceiptParams(JSONArray templates)
    {
        this.Templates = templates;
    }

    public JSONObject getTemplate(int index) {
        // optJSONObject returns null when the index is out of range or the entry there is not a
        // JSON object.
        return Templates.optJSONObject(index);
    }

    public int getTemplateCount() {
        // A null array counts as zero templates.
        return null == Templates ? 0: Templates.length();
    }
}
