package com.privitra.gateway.connection.json;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Gson adapter that writes a Path as its string and reads a string back to a Path.
 */
public class PathTypeAdapter extends TypeAdapter<Path> {
	@Override
	public void write(JsonWriter out, Path value) throws IOException {
		if (value == null) {
			out.nullValue();
		} else {
			out.value(value.toString());
		}
	}

	@Override
	public Path read(JsonReader in) throws IOException {
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		return Paths.get(in.nextString());
	}
}
