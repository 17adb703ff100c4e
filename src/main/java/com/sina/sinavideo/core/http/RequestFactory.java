/*
 * Builds HttpRequestImpl instances for ordinary and upload requests. For methods 1 and 3, the
 * parameters are URL-encoded into the query string and the caller's list is emptied; for other
 * methods, they are handed to the request unchanged. Each request gets its parser and callback
 * attached before it is returned.
 */
package com.sina.sinavideo.core.http;

import android.text.TextUtils;

import com.sina.sinavideo.request.HttpRequest;
import com.sina.sinavideo.request.RequestCallback;
import com.sina.sinavideo.parser.ResponseParser;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.util.Logger;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.content.ContentBody;

public final class RequestFactory
{

    public static <T> HttpRequest<T> createRequest( int method, final String path, final List<NameValuePair> params, final ResponseParser<T> parser, final RequestCallback<T> callback )
    {
    	String url = null;
    	// Example: path "a?x=1" with params [(b,2)] gives "a?x=1&b=2", and path "a" gives "a?b=2".
    	// With null params, the path is used as is.
    	if( ( method == 1 || method == 3 ) && params != null )
    	{
    		StringBuilder sb = new StringBuilder(path);
    		if( sb.indexOf( "?" ) >= 0 )
    		{
    			sb.append( "&" );
    		}
    		else
    		{
    			sb.append( "?" );
    		}
    		appendParams(sb, params);
    		url = sb.toString();
    		sb.delete(0, url.length());

    		Logger.debug("url", url);
    		// Mutates the caller's list, so it cannot be reused to build another request.
    		params.clear();
    	}else
    		url = path;
        // Methods 1 and 3 get null params because their parameters already live in the URL.
        HttpRequest<T> httpRequest = new HttpRequestImpl<T>(method, url, ( method == 1 || method == 3 )?null:params, (byte) 0) {/** Empty implementation. */};
        httpRequest.setCallback(callback);
        httpRequest.setParser(parser);
        if( !TextUtils.isEmpty( null ) )
        	httpRequest.onFinish();
        return httpRequest;
    }
    
    /**
     * The file, field name and params go to the upload constructor. submit later runs any request
     * with a file as a WakeLockUploadTask.
     */
    public static <T> HttpRequest<T> createUploadRequest( String path, File file, final RequestCallback<T> callback, String fileFieldName, List<NameValuePair> params, ResponseParser<T> parser )
    {
        HttpRequest<T> httpRequest = new HttpRequestImpl<T>(path, file, params, fileFieldName) {};
        httpRequest.setParser(parser);
        httpRequest.setCallback(callback);
        return httpRequest;
    }

    public static interface BodyProvider
    {
        ContentBody getBody() throws InternalException;
    }

    public static void appendParams( StringBuilder sb, List<NameValuePair> params )
    {
        int pos = 0;
        int size = params.size();
        for ( NameValuePair pair : params )
        {
            sb.append( String.format( "%1$s=%2$s", encodeParam( pair.getName() ),
                    encodeParam( pair.getValue() ) ) );
            pos += 1;
            if ( size > pos )
            {
                sb.append( "&" );
            }
        }
    }

    public static String encodeParam( String paramStr )
    {
        // A null or empty value encodes as "", so a pair with a null value appears as "a=". The
        // one-argument URLEncoder.encode uses the platform default charset and turns spaces into
        // "+".
        return TextUtils.isEmpty( paramStr ) ? "" : URLEncoder.encode( paramStr );
    }
    
}
