package com.sina.sinavideo.core.net.json;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONException;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.parser.ResponseParser;
import com.sina.sinavideo.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * Parses an HTTP response body as JSON. Subclasses supply parse(String); the entity overloads read
 * the body, copy the raw text into the caller's responseContent, and always release the entity
 * afterwards.
 */
public abstract class BaseJsonParser<T> implements ResponseParser<T> {

	/**
	 * parse entity
	 * 
	 * @param entity
	 * @return object
	 * @throws IOException
	 * @throws ParseException
	 * @throws InternalException
	 * @throws JSONException
	 */
	@Override
	public final T parse(final HttpEntity entity, StringBuilder responseContent)
			throws IOException, ParseException, InternalException,
			JSONException {
		T t = null;
		try {
			String temp = null;

			try {
				// The raw text is appended before parsing, so the caller still has the body when
				// parsing fails.
				temp = BaseJsonParser.getResponseContent(entity);
				responseContent.append(temp);
				t = parse(temp);
			} catch (IllegalStateException e) {
				// temp is still null here if reading the body itself threw.
				Logger.error("FastJsonParser", "IllegalStateException content ["
						+ temp + "]");
				throw new ParseException(e);
			} catch (JSONException e) {
				Logger.error("FastJsonParser", "JSONException content [" + temp
						+ "]");
				throw new ParseException(e, temp);
			}
		} finally {
			// Runs on success and on every exception, so the connection is released even when
			// parsing fails.
			entity.consumeContent();
		}
		return t;

	}

	/**
	 * parse entity add gzip
	 * 
	 * @param entity
	 * @return
	 * @throws IOException
	 * @throws ParseException
	 * @throws InternalException
	 * @throws JSONException
	 */
	@Override
	public final T parseGzip(final HttpEntity entity, StringBuilder responseContent)
			throws IOException, ParseException, InternalException,
			JSONException {
		T t = null;
		try {
			// Used when the body is gzip-compressed. Reading is inside the try, so the entity is
			// released when the body is corrupt or truncated too.
			String charset = getCharset(entity.getContentType() == null ? null : entity.getContentType().toString());
			Logger.debug("FastJsonParser", "parseGzip --- charset = " + charset);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new GZIPInputStream(entity.getContent()), charset));

			String line = "";
			// readLine drops line terminators, so multi-line bodies are joined with no separator
			// between lines.
			while ((line = reader.readLine()) != null) {
				responseContent.append(line);
			}

			t = parse(responseContent.toString());
		} catch (IllegalStateException e) {
			Logger.error("FastJsonParser", "IllegalStateException content ["
					+ responseContent.toString() + "]");
			throw new ParseException(e);
		} catch (JSONException e) {
			Logger.error("FastJsonParser", "JSONException content ["
					+ responseContent.toString() + "]");
			throw new ParseException(e, responseContent.toString());
		} finally {
			entity.consumeContent();
		}
		return t;
	}

	/**
	 * Takes everything after "charset=" in the header text, e.g. "Content-Type: application/json;
	 * charset=utf-8" gives "utf-8". Falls back to UTF-8 when the header is missing or empty, has
	 * no charset, or the charset value is blank.
	 */
	private static String getCharset(String contentType) {
		if (TextUtils.isEmpty(contentType)) {
			return "UTF-8";
		}
		String charset = null;
		int i = contentType.indexOf("charset=");

		if (i >= 0) {
			charset = contentType.substring(i + "charset=".length()).trim();
			if (charset.length() > 0) {
				return charset;
			}
		}
		return "UTF-8";
	}

	/**
	 * Get the response content.
	 * 
	 * @param entity
	 * @return
	 * @throws JSONException
	 * @throws IOException
	 */
	public static String getResponseContent(final HttpEntity entity)
			throws JSONException, IOException {
		String charset = getCharset(entity.getContentType() == null ? null : entity.getContentType().toString());
		Logger.debug("FastJsonParser", "getResponseContent --- charset = " + charset);
		return EntityUtils.toString(entity, charset);
	}

	/**
	 * Get the response content Gzip.
	 * 
	 * @param entity
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	public static String getResponseContentGZip(final HttpEntity entity)
			throws UnsupportedEncodingException, IllegalStateException,
			IOException {
		StringBuilder string = new StringBuilder();

		String charset = getCharset(entity.getContentType() == null ? null : entity.getContentType().toString());
		Logger.debug("FastJsonParser", "getResponseContentGZip --- charset = " + charset);
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new GZIPInputStream(entity.getContent()), charset));

		String line = "";
		while ((line = reader.readLine()) != null) {
			string.append(line);
		}
		return string.toString();
	}

	/**
	 * parse the response body
	 * 
	 * @param response
	 *            response body text
	 * @return result obj
	 * @throws JSONException
	 *             error
	 * @throws IOException
	 *             error
	 * @throws ParseException
	 *             error
	 * @throws InternalException
	 */
	public abstract T parse(String response) throws JSONException, IOException,
			ParseException, InternalException;
}
