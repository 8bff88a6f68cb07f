package com.elnezo.gain.shared;

import com.elnezo.gain.infra.platform.persistence.GainManaged;
import com.elnezo.gain.shared.wire.GainJsonMapper;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Encodes messages and persisted objects as UTF-8 JSON through {@link GainJsonMapper}.
 * The root value always carries its wire type id ("@type"), so a message decodes to
 * its own class and a persisted object to the class it was stored as.
 */
public final class GainJavaObjectProtocol {

	private static final ObjectMapper mapper = GainJsonMapper.create();
	private static final ObjectWriter messageWriter = mapper.writerFor(GainMessage.class);
	private static final ObjectReader messageReader = mapper.readerFor(GainMessage.class);
	private static final ObjectWriter objectWriter = mapper.writerFor(Object.class);
	private static final ObjectReader objectReader = mapper.readerFor(Object.class);

	private GainJavaObjectProtocol() {
	}

	/**
	 * A message as JSON bytes, ready to be read.
	 *
	 * @throws UncheckedIOException if the message cannot be written (e.g. an unregistered wire type)
	 */
	public static ByteBuffer encodeMessage(GainMessage message) {
		try {
			// wrap shares the array without copying; the buffer is at position 0, ready for
			// reading.
			return ByteBuffer.wrap(messageWriter.writeValueAsBytes(message));
		} catch (IOException e) {
			throw new UncheckedIOException("cannot encode message " + message, e);
		}
	}

	/**
	 * The message in the remaining bytes of the buffer (which are consumed).
	 *
	 * @throws UncheckedIOException if the bytes are not an encoded message
	 */
	public static GainMessage decodeMessage(ByteBuffer buffer) {
		byte[] bytes = new byte[buffer.remaining()];
		// Leaves the buffer's position at its limit.
		buffer.get(bytes);
		try {
			return messageReader.readValue(bytes);
		} catch (IOException e) {
			throw new UncheckedIOException("cannot decode message of " + bytes.length + " bytes", e);
		}
	}

	/** A persisted object as a JSON string. */
	public static String encodeJsonString(GainManaged object) throws IOException {
		return objectWriter.writeValueAsString(object);
	}

	/**
	 * Whether a stored payload is JSON (an object, an array or {@code null}) rather than a
	 * binary payload of an older format.
	 */
	public static boolean isJsonPayload(byte[] payload) {
		if (payload == null) {
			return false;
		}
		int i = 0;
		// Bytes above 127 are negative and never whitespace, so a payload opening with one is not
		// JSON.
		while (i < payload.length && Character.isWhitespace(payload[i])) {
			i++;
		}
		// Empty or all-whitespace payloads are not JSON.
		if (i == payload.length) {
			return false;
		}
		// An opening brace or bracket is enough; the rest is not checked here, so decodeJson may
		// still fail.
		if (payload[i] == '{' || payload[i] == '[') {
			return true;
		}
		// a stored null is the literal "null"; only short payloads can be that
		return payload.length - i <= 16
				&& new String(payload, i, payload.length - i, StandardCharsets.UTF_8).trim().equals("null");
	}

	/**
	 * The object stored as JSON by {@link #encodeJsonString}.
	 *
	 * @throws IOException if the payload is not valid JSON of a registered type, or not a {@code type}
	 */
	public static <T> T decodeJson(byte[] payload, Class<T> type) throws IOException {
		// The class comes from the payload's type id, not from type.
		Object value = objectReader.readValue(payload);
		// A stored null passes and comes back as null; another type is an IOException, not a
		// ClassCastException.
		if (value != null && !type.isInstance(value)) {
			throw new IOException("stored " + value.getClass().getName() + " is not a " + type.getName());
		}
		return type.cast(value);
	}
}
