/*
 * Holds a status code and message, either given directly or parsed from a JSON response with
 * "status" and "msg" fields, where -1 marks an empty or unparsable response.
 */
package com.alberio.wsrtcsdk.utils.network;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SlsResponseStatus {
    public int statusCode;
    public String statusMsg;

    public SlsResponseStatus(int statusCode, String statusMsg) {
        this.statusCode = statusCode;
        this.statusMsg = statusMsg;
    }

    public SlsResponseStatus(String jsonString) {
        // A null or empty string gives code -1 with a fixed error message.
        if (TextUtils.isEmpty(jsonString)) {
            statusCode = -1;
            statusMsg = "error : the response is empty";
        } else {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                // A missing or non-numeric "status" gives -1; a missing "msg" gives an empty
                // string.
                statusCode = jsonObject.optInt("status", -1);
                statusMsg = jsonObject.optString("msg");

            } catch (JSONException e) {
                // On malformed JSON the code is -1 and statusMsg stays null.
                statusCode = -1;
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Compares statusCode only, so two statuses with different messages are equal.
        return statusCode == ((SlsResponseStatus) o).statusCode;
    }

    @Override
    public String toString() {
        return "SLSResponseStatusInfo [statusCode=" + statusCode + ", statusMsg=" + statusMsg + "]";
    }

}
