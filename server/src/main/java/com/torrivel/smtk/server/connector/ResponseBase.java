/*
 * Turns response text into bytes in a charset chosen by locale: setLocale stores the locale and
 * resolves its encoding once, while toBytes uses that encoding or, if none is set yet, looks one
 * up from the stored locale.
 */
package com.torrivel.smtk.server.connector;

import com.torrivel.smtk.server.Response;
import com.torrivel.smtk.server.SVCResponse;
import com.torrivel.smtk.server.utils.CharsetMapper;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * 서비스 요청에 대한 응답을 구현한 베이스 클래스이다.
 * 이 클래스는 locale 에 맞는 응답 character encoding 을 정해주고 있다.
 */

public abstract class ResponseBase
	implements Response, SVCResponse
{
	/**
	 * Stays null until setLocale runs, so toBytes resolves a charset on every call before that.
	 */
	protected String m_responseEncoding;
	protected Locale m_locale = Locale.getDefault();

	protected byte[] toBytes(String str)
		throws UnsupportedEncodingException
	{
		String responseEncoding = getResponseEncoding();

		if (responseEncoding == null) {
			CharsetMapper mapper =
				new CharsetMapper(CharsetMapper.DEFAULT_RESOURCE);
	
			responseEncoding = mapper.getCharset(m_locale);
		}
		
		// Throws UnsupportedEncodingException if the resolved charset name is not supported.
		byte[] bytes = str.getBytes(responseEncoding);
		
		return bytes;
	}

	public String getResponseEncoding()
	{
		return m_responseEncoding;
	}
	public void setLocale(Locale locale)
	{
		m_locale = locale;
	
		CharsetMapper mapper =
			new CharsetMapper(CharsetMapper.DEFAULT_RESOURCE);
	
		m_responseEncoding = mapper.getCharset(locale);
	}

}
