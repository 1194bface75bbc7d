/*
 * Keeps one RSA key pair and one 128-bit AES key for the app and uses them to encrypt or decrypt
 * strings passed in Bundles. On API 18 and up the RSA pair lives in the platform key store under a
 * fixed alias; on older devices it is generated in software and stored Base64-encoded in a private
 * SharedPreferences file named "security". The AES key is stored only in RSA-encrypted form in
 * those preferences, together with a legacy IV. Callers go through execute (or encode/decode),
 * which routes commands 5 and 6 to transform, where mode 1 selects AES-GCM and mode 2 selects
 * direct RSA.
 */
package app.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import app.codec.Recyclable;
import app.codec.ValueMapper;
import app.util.Logger;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * 保密仓库服务
 */
 
public final class SecureKeyStore implements Recyclable, ValueMapper<Bundle, Bundle>
{
	/**
	 * Chosen once in the static block from the API level; used both to open the key store and as
	 * the provider name for key-pair generation.
	 */
	private static final String keyStoreType;
	/**
	 * Length in bytes of the per-message IV placed in front of each AES-GCM ciphertext; aesDecrypt
	 * uses the same value to split it off again.
	 */
	private static final int gcmIvLength = 12;
	/**
	 * Shared by all instances to draw a fresh IV for each AES encryption.
	 */
	private static final SecureRandom ivRandom = new SecureRandom();
	private SharedPreferences prefs;
	/**
	 * Assigned only when initKeys reaches the key-store branch; getRsaKey reads it on API 18 and
	 * up.
	 */
	private KeyStore keyStore;
	/**
	 * Makes recycle run its body at most once.
	 */
	private boolean released;
	
	// 构造函数
	public SecureKeyStore(Context ctx)
	{
		try
		{
			initKeys(ctx.getApplicationContext());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Any setup failure becomes an unchecked exception, so a constructed instance has
			// always completed initKeys.
			throw new RuntimeException("init fail !");
		}
	}
	
	// keystore类型
	static
	{
		// Below API 18 the chosen type is not used for key generation, because initKeys takes the
		// preferences branch there.
		if(getApiLevel() < 18)
			keyStoreType = "AndroidCAStore";
		else
			keyStoreType = "AndroidKeyStore";
	}
	
	// RSA加密
	private String rsaEncrypt(byte[] data) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, 
	UnrecoverableKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		// 获取公钥
		PublicKey pubKey = (PublicKey)getRsaKey(false);
		
		// 加密
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// Only the public key is needed to encrypt; PKCS#1 padding limits input to the key size in
		// bytes minus 11, which the 16-byte AES key fits, while a longer mode 2 string makes
		// doFinal throw and transform return null.
		cipher.init(Cipher.ENCRYPT_MODE, pubKey);
		return Base64Util.base64Encode(cipher.doFinal(data));
	}
	
	// 获取RSA密钥
	private Key getRsaKey(boolean is_private_key) throws KeyStoreException, NoSuchAlgorithmException, 
	UnrecoverableKeyException, InvalidKeySpecException
	{
		// On API 18+ the private key comes from getKey and the public key from the certificate
		// stored under the same alias; below 18 both are read back from the preferences written in
		// initKeys.
		if(getApiLevel() >= 18)
			return is_private_key ? keyStore.getKey("beldero", null) : keyStore.getCertificate("beldero").getPublicKey();
		else
		{
			// 从PREFER中读取KEY
			String encoded_key = prefs.getString(is_private_key ? "caa83a0d-6673-409a-a7e8-832b59f68934" : 
			"f2f5c006-95ab-4ae1-912a-9d431ef47557", null);
			// The private key is stored in PKCS#8 form and the public key in X.509 form, matching
			// what getEncoded returned on the generated pair.
			byte[] binary_key = Base64Util.base64Decode(encoded_key);
			EncodedKeySpec spec = null; // 密钥包装规范
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			
			if(is_private_key)
				spec = new java.security.spec.PKCS8EncodedKeySpec(binary_key);
			else
				spec = new X509EncodedKeySpec(binary_key);
			
			// 读取密钥
			return is_private_key ? keyFactory.generatePrivate(spec) : keyFactory.generatePublic(spec);
		}
	}
	
	// RSA解密
	private byte [] rsaDecrypt(String data) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, 
	UnrecoverableKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		// 读取 密钥
		PrivateKey priKey = (PrivateKey)getRsaKey(true);
		
		// 解密
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, priKey);
		return cipher.doFinal(Base64Util.base64Decode(data));
	}
	
	// 获取密钥
	private byte[] getAesKey(boolean is_encrpyt) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, 
	UnrecoverableKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		// The RSA-wrapped AES key; the empty default marks it as missing.
		String encrpyted_aes_key = prefs.getString("520c4876-d5ae-4666-8a83-1a407dcf9ffb", "");
		
		// Only the encrypt path creates a missing key; on the decrypt path the empty value is
		// passed on to rsaDecrypt as is.
		if(is_encrpyt && TextUtils.isEmpty(encrpyted_aes_key)) // 密钥不存在
		{
			log("getAesKey: generate aes-key !");
			generateAesKey(); // 创建AES密钥
			// Reread after generation; apply updates the in-memory preferences at once, so the new
			// value is already visible here.
			encrpyted_aes_key = prefs.getString("520c4876-d5ae-4666-8a83-1a407dcf9ffb", "");
		}
		return rsaDecrypt(encrpyted_aes_key);
	}
	
	// 获取IV
	private byte[] getIv()
	{
		// Legacy IV written by generateAesKey; only the fallback path of aesDecrypt uses it.
		return Base64Util.base64Decode(prefs.getString("54570fcf-d8b7-4606-8d25-47147297c5de", ""));
	}
	
	// AES加密
	private String aesEncrypt(String plain_text) throws InvalidAlgorithmParameterException, InvalidKeyException, 
	KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeySpecException, BadPaddingException, 
	IllegalBlockSizeException, NoSuchPaddingException
	{
		// 每次加密生成新的随机IV
		byte[] iv_binary = new byte[gcmIvLength];
		// A fresh 12-byte IV per call keeps the same AES key from reusing a GCM nonce.
		ivRandom.nextBytes(iv_binary);
		
		// 获取密钥
		byte[] decrypted_aes_key = getAesKey(true);
		SecretKeySpec keySpec = new SecretKeySpec(decrypted_aes_key, "AES/GCM/NoPadding");
		
		// 使用GCM算法 基于 128位 AES 密钥
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv_binary));
		
		// 加密 (IV 置于密文之前)
		byte[] encrypted = cipher.doFinal(plain_text.getBytes());
		// Output is IV followed by ciphertext and GCM tag; for example "Test AES" (8 bytes) gives
		// 12 + 8 + 16 = 36 bytes before Base64.
		byte[] output = new byte[iv_binary.length + encrypted.length];
		System.arraycopy(iv_binary, 0, output, 0, iv_binary.length);
		System.arraycopy(encrypted, 0, output, iv_binary.length, encrypted.length);
		return Base64Util.base64Encode(output);
	}
	
	// AES解密
	private String aesDecrypt(String cipher_text) throws InvalidAlgorithmParameterException, InvalidKeyException, 
	KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeySpecException, BadPaddingException, 
	IllegalBlockSizeException, NoSuchPaddingException
	{
		byte[] cipher_binary = Base64Util.base64Decode(cipher_text);
		
		// 获取密钥
		byte[] decrypted_aes_key = getAesKey(false);
		SecretKeySpec keySpec = new SecretKeySpec(decrypted_aes_key, "AES/GCM/NoPadding");
		
		// 使用GCM算法 128位 AES密钥
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		
		// 解密 (密文前部携带 IV)
		if(cipher_binary.length > gcmIvLength)
		{
			try
			{
				// Uses the first 12 bytes as IV and decrypts the rest, authenticating the tag at
				// the end.
				cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(cipher_binary, 0, gcmIvLength));
				return new String(cipher.doFinal(cipher_binary, gcmIvLength, cipher_binary.length - gcmIvLength));
			}
			catch(BadPaddingException e)
			{
				// 旧格式密文 使用存储的IV
			}
		}
		
		// 获取IV
		byte[] iv_binary = getIv();
		// Fallback for data written without an IV prefix: the whole buffer is decrypted with the
		// stored IV, and a failure here propagates to transform, which returns null.
		cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv_binary));
		
		// 解密
		return new String(cipher.doFinal(cipher_binary));
	}
	
	// 初始化Keys
	private void initKeys(Context ctx) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, 
	KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, 
	CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		final int apiVer = getApiLevel();
		
		log("init: apiVer=" + apiVer);
		prefs = ctx.getSharedPreferences("security", Context.MODE_PRIVATE);
		
		// The two RSA entries checked here are written only by the pre-18 branch below, so with
		// all three present setup is skipped.
		if(prefs.contains("520c4876-d5ae-4666-8a83-1a407dcf9ffb") && prefs.contains("f2f5c006-95ab-4ae1-912a-9d431ef47557") 
		&& prefs.contains("caa83a0d-6673-409a-a7e8-832b59f68934")) // KEY 已存在
		{
			log("init: prefer-key exist !");
			return;
		}
		
		if(apiVer >= 18) // 4.3+ 可使用密匙库
		{
			// 初始化密钥库
			keyStore = KeyStore.getInstance(keyStoreType);
			// Loading with null opens the platform key store, which takes no file or password.
			keyStore.load(null);
			
			// The RSA pair is created only when the alias is absent, so an existing pair is reused
			// across launches.
			if(!keyStore.containsAlias("beldero"))
			{
				AlgorithmParameterSpec spec = null;
				
				// 清除PREFER
				prefs.edit().clear().apply();
				
				if(getApiLevel() >= 23) // 6.0+
				{
					// The key is limited to PKCS#1 encryption padding, matching the
					// RSA/ECB/PKCS1Padding transformation used in rsaEncrypt and rsaDecrypt.
					spec = new KeyGenParameterSpec.Builder("beldero", KeyProperties.PURPOSE_ENCRYPT | 
					KeyProperties.PURPOSE_DECRYPT).setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1).build();
				}
				else if(getApiLevel() >= 18) // 4.3+
				{
					// KeyPairGeneratorSpec needs a self-signed certificate subject, serial number
					// and validity range; the range runs from now for 50 years.
					final int PeriodYear = 50; // 有效期为 50 年
					
					// 创建日历 起始日期 截止日期
					Calendar startDate = Calendar.getInstance();
					Calendar endDate = Calendar.getInstance();
					endDate.add(Calendar.YEAR, PeriodYear);
					
					// 6.0 以下使用 KeyPairGeneratorSpec
					spec = new KeyPairGeneratorSpec.Builder(ctx).setAlias("beldero")
					.setSubject(new X500Principal("CN=beldero")).setSerialNumber(BigInteger.TEN)
					.setStartDate(startDate.getTime()).setEndDate(endDate.getTime()).build();
				}
				else
				{
					throw new RuntimeException("AlgorithmParameterSpec is Null !");
				}
				
				log("init: generate rsa-key to KeyStore");
				// 创建非对称的RSA公钥和私钥
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", keyStoreType);
				generator.initialize(spec);
				generator.generateKeyPair();
			}
			
			// Creates the AES key when it is absent, which includes right after the clear above.
			if(!prefs.contains("520c4876-d5ae-4666-8a83-1a407dcf9ffb")) // 不存在AES密钥
				generateAesKey();
		}
		else // 老版本未提供密钥库 使用PREFER存放RSA KEY
		{
			// The pair must be written to the preferences before generateAesKey runs, because
			// rsaEncrypt reads the public key back through getRsaKey.
			log("init: generate rsa-key to Prefer");
			// 使用RSA创建公钥和私钥
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			// A 1024-bit key with PKCS#1 padding accepts at most 128 - 11 = 117 bytes per
			// encryption.
			generator.initialize(1024);
			KeyPair rsaKeys = generator.generateKeyPair();
			
			// 把KEY编码后存入PREFER
			prefs.edit().putString("f2f5c006-95ab-4ae1-912a-9d431ef47557", 
			Base64Util.base64Encode(rsaKeys.getPublic().getEncoded())).putString(
			"caa83a0d-6673-409a-a7e8-832b59f68934", Base64Util.base64Encode(
			rsaKeys.getPrivate().getEncoded())).apply();
			
			// 创建AES密钥
			generateAesKey();
		}
	}
	
	// 创建AES密钥
	// 方法将创建AES密钥和 IV(初始化向量)
	private void generateAesKey() throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, 
	UnrecoverableKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		// Overwrites any stored key and IV, so data encrypted under the previous key can no longer
		// be decrypted.
		log("generateAesKey");
		
		// 安全地生成一个真正的随机参数
		SecureRandom secureRandom = new SecureRandom();
		
		// 用来生成AES密钥
		byte[] key = new byte[16];
		secureRandom.nextBytes(key); // 生成 128 位的随机密钥
		
		// 生成 12 字节的 IV
		final int maxBytesCount = 12;
		// This IV is read only by the fallback path in aesDecrypt; new ciphertexts carry their
		// own.
		byte[] iv = secureRandom.generateSeed(maxBytesCount);
		
		// 加密
		String encryptedText = rsaEncrypt(key);
		
		// 存放AES密钥和IV
		prefs.edit().putString("520c4876-d5ae-4666-8a83-1a407dcf9ffb", 
		encryptedText).putString("54570fcf-d8b7-4606-8d25-47147297c5de", 
		Base64Util.base64Encode(iv)).apply();
	}
	
	// 获取ApiLevel
	private static int getApiLevel()
	{
		return Build.VERSION.SDK_INT;
	}
	
	// 执行
	public Bundle execute(int command, Bundle val)
	{
		// Commands 5 and 6 encrypt and decrypt; any other command except the self-test returns
		// null.
		switch(command)
		{
			case 5: return transform(command, val); // 加密
			case 6: return transform(command, val); // 解密
			// Self-test: for each mode it encrypts a fixed string, decrypts the result and logs
			// both, returning null at the first failure.
			case -2147483647: // 测试模式
			{
				final int mode[] = new int[]{ 1, 2 };
				
				for(int item : mode) // 模式
				{
					Bundle args = new Bundle();
					String plain_text = (item == 1) ? "Test AES" : "Test RSA";
					
					log("exec: plainText=" + plain_text);
					
					args.putInt("mode", item);
					args.putString("data", plain_text);
					
					// The recursive calls go through the same switch, so the test exercises
					// transform exactly as outside callers do.
					Bundle result = execute(5, args);
					
					if(result == null)
					{
						log("exec: encrypt is Null !");
						return null;
					}
					
					String cipherText = result.getString("data");
					log("exec: cipherText=" + cipherText);
					
					result.putInt("mode", item);
					result.putString("data", cipherText);
					
					Bundle result2 = execute(6, result);
					
					if(result2 == null)
					{
						log("exec: decrypt is Null !");
						return null;
					}
					
					log("exec: plainText=" + result2.getString("data"));
				}
				
				// Second phase encrypts the same text three times per mode and logs whenever a
				// ciphertext differs from the first one.
				String text = "This's a test";
				ArrayList<String> c_array = new ArrayList<String>();
				
				for(int item : mode) // 模式
				{
					c_array.clear();
					
					for(int count=0; count < 3; count++)
					{
						Bundle args = new Bundle();
						
						args.putInt("mode", item);
						args.putString("data", text);
						
						Bundle result = execute(5, args);
						
						if(result == null)
						{
							log("exec: encrypt is Null !");
							// A failed encryption is skipped, so fewer than three ciphertexts may
							// be compared.
							continue;
						}
						
						String cipherText = result.getString("data");
						c_array.add(cipherText);
					}
					
					String cipher_text2 = null;
					
					for(String item2 : c_array)
					{
						if(cipher_text2 == null)
						{
							cipher_text2 = item2;
							continue;
						}
						
						if(!cipher_text2.equals(item2))
							log("exec: not match !");
					}
				}
				// The self-test reports only through the log and always returns null.
				return null;
			}
		}
		return null;
	}
	
	@Override
	public Bundle encode(int command, Bundle val)
	{
		return execute(command, val);
	}
	
	@Override
	public Bundle decode(int command)
	{
		// With no input Bundle, commands 5 and 6 return null from transform; only the self-test
		// command does any work.
		return execute(command, null);
	}
	
	// 转换
	private Bundle transform(int command, Bundle val)
	{
		if(val == null)
			return null;
			
		String data = val.getString("data");
		
		if(data == null)
			return null;
			
		// Mode defaults to 1, the AES path, when the Bundle has no mode.
		int mode = val.getInt("mode", 1);
		String str = null;
		
		try
		{
			switch(mode)
			{
				case 1:
				{
					if(command == 5) // 加密
						str = aesEncrypt(data);
					else if(command == 6) // 解密
						str = aesDecrypt(data);
						
					break;
				}
				case 2:
				{
					// Mode 2 encrypts the UTF-8 bytes directly with RSA, so its length limit
					// applies to the string itself.
					if(command == 5) // 加密
						str = rsaEncrypt(data.getBytes("UTF-8"));
					else if(command == 6) // 解密
						str = new String(rsaDecrypt(data), "UTF-8");
						
					break;
				}
				default: str = null;
			}
		}
		catch(Exception e)
		{
			// Every exception ends here, so callers only ever see a null result.
			e.printStackTrace();
		}
		
		if(str == null)
			return null;
			
		Bundle result = new Bundle();
		result.putString("data", str);
		// Echoing the mode lets the result be passed straight back for decryption, as the
		// self-test does.
		result.putInt("mode", mode);
		
		return result;
	}
	
	// 写入日志
	public void log(String s)
	{
		// All messages go out under the "Security" tag.
		Logger.log("Security", s);
	}
	
	// 回收
	@Override
	public void recycle()
	{
		// Only drops references; the keys remain in the key store and preferences.
		if(released)
			return;
			
		released = true;
		prefs = null;
		keyStore = null;
	}

}
