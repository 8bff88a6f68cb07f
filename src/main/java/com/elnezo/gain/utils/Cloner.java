/*
 * Deep-copies an object graph by writing it to an in-memory byte array with Java serialization and
 * reading it back.
 */
package com.elnezo.gain.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Cloner {

	/**
	 * deep copy of a serializable object graph through java serialization
	 */
	@SuppressWarnings("unchecked")
	public static <T> T deepCloneFastSerialization(T obj) throws IOException, ClassNotFoundException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The output stream is closed before its bytes are taken, which flushes the buffered block
		// data; reading earlier could miss the end of the object.
		try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
			out.writeObject(obj);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
			return (T) in.readObject();
		}
	}
}
