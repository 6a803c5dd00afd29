/*
 * Sends room commands over HTTP with JSON headers and turns each reply into a BaseResponse whose
 * result holds the outcome status. request hands the command to the sender and passes the raw
 * reply through handleResponse, which picks a typed response by request type. updateRoomUrl sets
 * the endpoint the sender posts to.
 */
package com.alberio.wsrtcsdk.room;

import com.alberio.wsrtcsdk.config.RequestCommand;
import com.alberio.wsrtcsdk.room.command.BaseResponse;
import com.alberio.wsrtcsdk.room.command.StartTimeResponse;
import com.alberio.wsrtcsdk.room.command.TimeRangeResponse;
import com.alberio.wsrtcsdk.room.command.VRoomListResponse;
import com.alberio.wsrtcsdk.utils.ALog;
import com.alberio.wsrtcsdk.utils.ConfigLoader;
import com.alberio.wsrtcsdk.utils.network.HttpHeaderBuilder;
import com.alberio.wsrtcsdk.utils.network.HttpResponse;
import com.alberio.wsrtcsdk.utils.network.HttpSender;
import com.alberio.wsrtcsdk.utils.network.SlsResponseStatus;
import com.alberio.wsrtcsdk.utils.report.EventReporter;

import org.json.JSONException;

class RoomHttpRequester {
    private HttpSender client;

    RoomHttpRequester() {
        client = null;

        HttpHeaderBuilder headerBuilder = new HttpHeaderBuilder();
        client = new HttpSender(headerBuilder.setJsonHeaders());
    }

    private BaseResponse handleResponse(int requestType, HttpResponse response) {
        BaseResponse responseEntity = new BaseResponse();
        // Outcomes are checked in order. An HTTP status other than 200 gives that code with
        // connect fail, and the body is not read. A nonzero status parsed from the body is
        // returned as is. A body a typed response cannot parse gives -1 with the parser's message.
        if (response.getStatusCode() != 200) {
            responseEntity.result = new SlsResponseStatus(response.getStatusCode(), "connect fail");
            return responseEntity;
        }

        SlsResponseStatus result = new SlsResponseStatus(response.getBody());
        if (result.statusCode != 0) {
            responseEntity.result = result;
            return responseEntity;
        }

        try {
            switch (requestType) {
                case 2:
                case 3:
                case 5:
                case 6:
                case 7:
                case 8:
                case 10:
                    // These types, and any type not listed, end with a plain BaseResponse that
                    // carries only the status.
                    responseEntity = new BaseResponse();
                    break;
                case 1:
                    responseEntity = new StartTimeResponse(response.getBody());
                    break;
                case 4:
                    responseEntity = new TimeRangeResponse(response.getBody());
                    break;
                case 11:
                    responseEntity = new VRoomListResponse(response.getBody());
                    break;
            }
        } catch (JSONException e) {
            ALog.e("ContentValues", "handleResponse:" + e.getMessage());
            // The typed constructor threw before assignment, so this is still the plain entity
            // created at the top of the method.
            responseEntity.result = new SlsResponseStatus(-1, e.getMessage());
            return responseEntity;
        }

        responseEntity.result = result;

        return responseEntity;
    }

    BaseResponse request(int requestType, RequestCommand requestCmd) {
        HttpResponse response = client.send(requestCmd, requestType);
        return handleResponse(requestType, response);
    }

    void updateRoomUrl(String server) {
        String roomUrl = ConfigLoader.getInstance().getProperty("room_url");
        if (roomUrl == null) {
            roomUrl = "https://" + server;
        }
        roomUrl += "/sls/room";

        client.setUrl(roomUrl);

        EventReporter.getInstance().newEvent(EventReporter.EventCategory.ROOM).put("room_url", roomUrl).build().report();
    }

}
