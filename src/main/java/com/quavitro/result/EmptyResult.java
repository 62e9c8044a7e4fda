/*
 * Response that adds nothing to BaseResponse, for calls with no payload to return.
 */
package com.quavitro.result;

import com.quavitro.response.BaseResponse;

public class EmptyResult extends BaseResponse {
}
