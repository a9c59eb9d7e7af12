package cc.catalysts.cp.android.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Utility class for work with JSON marshalling operations.
 * 
 *
 */
public class JsonUtil
{

	private static final String CHARSET = "utf-8";

	private static final String LOG_TAG = JsonUtil.class.getSimpleName(); 

	private static ObjectMapper mapper;

	static {
		mapper = new ObjectMapper();
	}
	
	private JsonUtil() { }
	
	/**
	 * Uses Jackson to read an object from an {@link InputStream} which contains JSON text.
	 * 
	 * @param input
	 *            The stream that contains the JSON Input.
	 * @param typeRef
	 *            The reference to the generic Type used to create the TypeReference<T> instance for
	 *            the
	 *            object to create.
	 * @return Returns the object read from the JSON input or null if there was an error reading the
	 *         JSON.
	 */
	public static <T> T readFromJson(final InputStream input, final TypeReference<T> typeRef)
	{
		T object = null;
		try
		{
			// Jackson may close the reader and with it the input stream. Only IOException is
			// caught, so runtime errors still propagate.
			object = mapper.readValue(
					new InputStreamReader(input, Charset.forName(CHARSET)),
					typeRef);
		}
		catch (final IOException e)
		{
			Log.d(LOG_TAG, "couldn't read JSON", e);
		}
		return object;
	}

}
