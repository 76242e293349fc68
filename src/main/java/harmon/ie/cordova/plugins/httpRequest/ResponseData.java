/*
 * Holds the status code, reason phrase, header pairs and body stream given at construction, and
 * hands each back unchanged through the Response interface.
 */
package harmon.ie.cordova.plugins.httpRequest;

import android.util.Pair;

import harmon.ie.services.network.Response;

import java.io.IOException;
import java.io.InputStream;

public class ResponseData implements Response
{
    private int _statusCode;
    private String _reason;
    private InputStream _bodyStream;
    private Pair<String, String>[] _header;

    public ResponseData(int statusCode, String reason, Pair<String, String>[] header, InputStream bodyStream)
    {
        _statusCode = statusCode;
        _reason = reason;
        _header = header;
        _bodyStream = bodyStream;
    }

    @Override
    public int getStatusCode()
    {
        return _statusCode;
    }
    @Override
    public String getReasonPhrase()
    {
        return _reason;
    }
    @Override
    public InputStream getContent() throws IOException, IllegalStateException
    {
        // The same stream object is returned on every call, so once one reader consumes it, later
        // readers get only what remains.
        return _bodyStream;
    }
    @Override
    public Pair<String, String>[] getHeaders()
    {
        return _header;
    }
}
