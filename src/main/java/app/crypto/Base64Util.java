/*
 * Static wrappers over Android Base64 with DEFAULT flags, so encoded text may contain line breaks.
 */
package app.crypto;

import android.util.Base64;

/**
 * Base64编解码
 */

public final class Base64Util
{
	// 编码
	public static String base64Encode(byte[] data)
	{
		return Base64.encodeToString(data, Base64.DEFAULT);
	}
	
	// 解码
	public static byte[] base64Decode(String encoded)
	{
		return Base64.decode(encoded, Base64.DEFAULT);
	}

}
