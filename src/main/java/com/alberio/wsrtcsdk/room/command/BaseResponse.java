/*
 * Base for response types, holding the status object in the public result field.
 */
package com.alberio.wsrtcsdk.room.command;

import com.alberio.wsrtcsdk.utils.network.SlsResponseStatus;

public class BaseResponse {
    public SlsResponseStatus result;
}
