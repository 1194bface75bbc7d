/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, Base64-encoding the
 * ciphertext through Base64Util. The iv field is state shared across calls: encrypt uses it if
 * set, or lets the Cipher pick a random IV, then stores the IV actually used so getIv can return
 * it. decrypt always reads that same field, so the IV from encryption or setIv must be in place
 * first. Both catch every exception and return null.
 */
package app.crypto;

import app.codec.Recyclable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密服务
 */

public final class AesCipher implements Recyclable
{
	private boolean useBase64;
	private String charset;
	private byte[] iv;
	
	// 构造函数
	public AesCipher()
	{
		iv = null;
		useBase64 = true;
		charset = "UTF-8";
	}
	
	// 加密
	private String encrypt(String plain, byte[] key, byte[] iv_data)
	{
		try
		{
			SecretKeySpec skc = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			
			if(iv_data == null) // 未指定 IV 时由 Cipher 生成随机 IV
				cipher.init(Cipher.ENCRYPT_MODE, skc);
			else // 使用指定 IV
				cipher.init(Cipher.ENCRYPT_MODE, skc, new IvParameterSpec(iv_data));
				
			// Kept after init so a generated IV can be fetched with getIv; without it a ciphertext
			// made with a random IV could not be decrypted later.
			iv = cipher.getIV();
			byte[] result = cipher.doFinal(plain.getBytes(charset));
			
			if(useBase64)
				return Base64Util.base64Encode(result);
			return new String(result, charset);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	// 设置IV
	public AesCipher setIv(byte[] data)
	{
		iv = data;
		return this;
	}
	
	// 解密
	public String decrypt(String cipher, byte[] key)
	{
		try
		{
			byte[] cipher_data = null;
			
			if(useBase64)
				cipher_data = Base64Util.base64Decode(cipher);
			else
				cipher_data = cipher.getBytes(charset);
				
			Cipher cipherObj = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// Uses the iv field as is; if it is null, building the IvParameterSpec throws and the
			// catch turns that into a null result.
			cipherObj.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			byte[] result = cipherObj.doFinal(cipher_data);
			
			return new String(result, charset);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	// 加密
	public String encrypt(String plain, byte[] key)
	{
		return encrypt(plain, key, iv);
	}
	
	// 回收
	@Override
	public void recycle()
	{
		iv = null;
		charset = null;
	}
	
	// 获取 iv
	public byte[] getIv()
	{
		return iv;
	}

}
