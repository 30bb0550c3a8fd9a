package com.hp.tis.ewo.global;

import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Format is Java serialization, then deflate compression, then Base64 text. deserializeObject
 * undoes the steps in reverse order.
 */
public class ObjectSerializationHelper {
	static UniversalLogService logger = UniversalLoggerFactory.getLogger(ObjectSerializationHelper.class);
	
	/**
	 * Serializes an object and returns a compressed, Base64 coded string representation of it.
	 * Returns null on failure. Every exception will be logged (to the error channel), so only
	 * clients that need the producer of the error message should do their own error handling,
	 * else this method will always return null on failure.
	 */
	public static String serializeObject(Object anObject) {
		// A null result therefore means either null input or a logged failure.
		if (anObject==null) {
			return null;
		}
		
		String serializedObj = null;
		ByteArrayOutputStream bos = null;
		ObjectOutputStream oos = null;
		DeflaterOutputStream zos = null;
		byte[] bytes = null;
		try {
			bos = new ByteArrayOutputStream();
			zos = new DeflaterOutputStream(bos);
			oos = new ObjectOutputStream(zos);
			oos.writeObject(anObject);
			// Closing here finishes the deflater and flushes its last compressed block into bos.
			// Reading bos before this would give incomplete data.
			oos.close();
			bytes = bos.toByteArray();
			
			serializedObj = Base64.encode(bytes);	
		}
		catch (Exception ex) {
			logger.error(ex);
		}
		
		return serializedObj;
	}

	/**
	 * Deserializes an object that has been serialized using <code>serializeObject(Object)</code>.
	 * Uses the Base64 coding.
	 * Returns null on failure. 
	 * Every exception will be logged (to the error channel), so only clients that need the producer 
	 * of the error message should do their own error handling, else this method will always return null
	 * on failure.
	 */
	public static Object deserializeObject(String aSerializedObj) { 
		if (aSerializedObj==null) {
			return null;
		}

		Object anObject = null;
		ByteArrayInputStream bis = null;
		ObjectInputStream ois = null;
		InflaterInputStream zis = null;
		try {
			bis = new ByteArrayInputStream(Base64.decode(aSerializedObj));
			zis = new InflaterInputStream(bis);
			ois = new ObjectInputStream(zis);
			anObject = ois.readObject();
			ois.close();
		}
		catch (Exception ex) {
			logger.error(ex);
		}
		
		return anObject;
	}
}
