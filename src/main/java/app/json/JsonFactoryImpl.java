/*
 * Plugs Gson's streaming JsonReader and JsonWriter into the Google API client's JsonFactory. Every
 * stream and string overload wraps its input in a Reader or Writer and ends in the two Reader and
 * Writer methods. Those two build the adapters and hand each one this factory.
 */
package app.json;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonGenerator;
import com.google.api.client.json.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

public class JsonFactoryImpl extends JsonFactory {

    @Override
    public JsonGenerator createJsonGenerator(OutputStream out, Charset encoding) {
        return createJsonGenerator(new OutputStreamWriter(out, encoding));
    }

    @Override
    public JsonParser createJsonParser(InputStream in) {
        // A stream given without a charset is read as UTF-8.
        return createJsonParser(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    @Override
    public JsonParser createJsonParser(InputStream in, Charset encoding) {
        if (encoding == null) {
            // A null charset falls back to the UTF-8 overload instead of reaching
            // InputStreamReader, which rejects null.
            return createJsonParser(in);
        }
        return createJsonParser(new InputStreamReader(in, encoding));
    }

    @Override
    public JsonParser createJsonParser(String content) {
        return createJsonParser(new StringReader(content));
    }

    @Override
    public JsonGenerator createJsonGenerator(Writer writer) {
        return new JsonGeneratorAdapter(this, new JsonWriter(writer));
    }

    @Override
    public JsonParser createJsonParser(Reader reader) {
        return new JsonParserAdapter(this, new JsonReader(reader));
    }
}
