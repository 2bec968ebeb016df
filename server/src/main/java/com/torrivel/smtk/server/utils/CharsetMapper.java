/*
 * Maps a Locale to a charset name using a properties table loaded from a classpath resource,
 * either the given one or the bundled default. Lookups try the full locale string first, for
 * example "ko_KR", then the language alone, "ko", and return null when neither key is present.
 */
package com.torrivel.smtk.server.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

public class CharsetMapper {
    private Properties m_map = new Properties();

    public static final String DEFAULT_RESOURCE = "/com/torrivel/smtk/server/utils/CharsetMapperDefault.properties";

    /**
     * Any failure while loading is rethrown as IllegalArgumentException carrying only the cause's
     * text. This includes a resource that is not found.
     */
    public CharsetMapper(String mappingResource) {
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream(mappingResource);
            m_map.load(in);
        } catch (Throwable e) {
            throw new IllegalArgumentException(e.toString());
        } finally {
            try { if (in != null) in.close(); } catch (IOException e) { }
        }
    }

    public CharsetMapper() {
        this(DEFAULT_RESOURCE);
    }

    public String getCharset(Locale locale) {
        String charset = null;
        charset = m_map.getProperty(locale.toString());

        if (charset != null) {
            return charset;
        }

        // try just language
        charset = m_map.getProperty(locale.getLanguage());

        return charset;
    }
}
