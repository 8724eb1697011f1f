package com.bradetec.blackbird.http.client;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.http.IHTTPConnection;
import com.bradetec.blackbird.http.IHTTPRequest;
import com.bradetec.blackbird.http.IHTTPResponse;

import java.nio.ByteBuffer;

/**
 * An HTTP client on one connection: requests are sent in the order they are added, and their
 * responses come back in that order. Non-blocking calls that cannot go on return false or null
 * and leave what to wait for in the link result.
 */
public interface IHTTPClient
{
    /** a header put on every request sent from now on */
    void addStandardHeader(String name, String value);

    /** ms a response may take after its request was written; 0 waits without limit */
    void setResponseTimeout(int timeout);

    boolean getPipelineEnabled();

    int getMaxPipelineLength();

    IHTTPConnection getHTTPConnection();

    /** @return a new POST request for this client */
    IHTTPRequest createRequest();

    void addRequest(IHTTPRequest request);

    /**
     * @return the response to the oldest request not answered yet, once its header is read;
     * null if it is not there yet (non-blocking) or no request waits
     */
    IHTTPResponse getResponse(EvsNetworkLinkResult result) throws EEvsIOException;

    /** reads body bytes of the current response into the buffer; false if it would block */
    boolean readResponseBody(ByteBuffer buffer, EvsNetworkLinkResult result) throws EEvsIOException;

    /** reads and drops the body of the current response; true once it is consumed */
    boolean skipResponseBody(EvsNetworkLinkResult result) throws EEvsIOException;

    /** sends the requests waiting to be sent; false if it would block */
    boolean writeRequests(EvsNetworkLinkResult result) throws EEvsIOException;

    /**
     * Sends again, on a new connection, the requests not answered yet, including the one whose
     * response was handed out last.
     * @param resend true when the peer asked for the request again (no content read)
     * @return false when the configured retries are used up; the client then fails
     */
    boolean resetRequestQueue(boolean resend);

    /** @return bytes a caller should keep free in front of a body buffer */
    int getRequestedHttpDataReserve();

    boolean close(EvsNetworkLinkResult result) throws EEvsIOException;
}
