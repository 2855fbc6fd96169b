package com.velberia.ks3util.model.iam;

/**
 * Wraps a ListProjectResult together with its RequestId; both are held as given with no checks and
 * stay null until set.
 */
public class Rainbowbyte {
    private ListProjectResult ListProjectResult ;
    private String RequestId;

    public ListProjectResult getListProjectResult() {
        return ListProjectResult;
    }

    public void setListProjectResult(ListProjectResult listProjectResult) {
        ListProjectResult = listProjectResult;
    }

    public String getRequestId() {
        return RequestId;
    }

    public void setRequestId(String requestId) {
        RequestId = requestId;
    }
}
