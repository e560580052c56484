// Stand-in for the Payssion SDK's GetDetailResponse (not served here): the order's state (1 = paid).
package com.payssion.android.sdk.model;

public class GetDetailResponse extends PayssionResponse {
    private final int state;
    public GetDetailResponse(int state) { this.state = state; }
    public int getState() { return state; }
}
