package cc.catalysts.cp.util;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class XmlUtils {

    private static final Logger logger = LoggerFactory.getLogger(XmlUtils.class);

    private static final String UTF8 = "UTF-8";

    /**
     * Parses XML string in format single XML element
     * 
     * @param xmlStream
     *            XML document as string
     * @return null if parse error, object deserialized from XML otherwise
     */
    public static Object readFromXML(final String xmlStream) {
        XMLDecoder decoder = null;
        Object object = null;
        try {
            decoder = new XMLDecoder(new ByteArrayInputStream(xmlStream.getBytes(UTF8)));
            object = decoder.readObject();
        } catch (Exception err) {
            logger.debug(xmlStream);
            logger.error("Error at deserializing xmlStream ", err);
            return null;
        } finally {
            if (decoder != null) {
                decoder.close();
            }
        }

        return object;
    }

    /**
     * Writes object as single XML element
     * 
     * @param object
     *            object to write
     * @return null if write error, object XML serialized as String XML document otherwise
     */
    public static String writeXML(final Object object) {
        String xml;
        ByteArrayOutputStream bStream = new ByteArrayOutputStream();
        XMLEncoder encoder = new XMLEncoder(bStream);
        encoder.writeObject(object);
        encoder.close();
        try {
            xml = new String(bStream.toByteArray(), UTF8);
        } catch (UnsupportedEncodingException err) {
            logger.error("Error at decoding XML representation for object " + object, err);
            return null;
        }

        return xml;
    }

}
