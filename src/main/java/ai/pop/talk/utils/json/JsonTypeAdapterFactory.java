package ai.pop.talk.utils.json;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Adapters for Android types that Gson's reflection cannot handle: an android.net.Uri (abstract,
 * with no constructor Gson could call) is written as its string form, e.g.
 * "content://media/external/images/media/12", and read back with Uri.parse. Every other type is
 * left to Gson.
 */
public class JsonTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        if (Uri.class.isAssignableFrom(type.getRawType())) {
            return (TypeAdapter<T>) new UriAdapter().nullSafe();
        }
        return null;
    }

    private static class UriAdapter extends TypeAdapter<Uri> {
        @Override
        public void write(JsonWriter out, Uri value) throws IOException {
            out.value(value.toString());
        }

        @Override
        public Uri read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            return Uri.parse(in.nextString());
        }
    }
}
