/*
 * Implements the Google API client's generator by forwarding each write call one-to-one to a Gson
 * JsonWriter. The order of begin, name, value and end calls must therefore be one the writer
 * accepts, or it throws. The writer is made lenient at construction, and the factory is kept only
 * so getFactory can return it.
 */
package app.json;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonGenerator;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

import com.google.gson.stream.JsonWriter;

class JsonGeneratorAdapter extends JsonGenerator {
    private final JsonWriter writer;
    private final JsonFactoryImpl factory;

    JsonGeneratorAdapter(JsonFactoryImpl factory, JsonWriter writer) {
        this.factory = factory;
        this.writer = writer;
        // Lenient mode lets the writer accept values strict mode rejects, such as NaN or infinite
        // numbers.
        writer.setLenient(true);
    }

    @Override
    public void close() throws IOException {
        // JsonWriter.close also closes the underlying Writer, and it throws if an array or object
        // is still open.
        writer.close();
    }

    @Override
    public void flush() throws IOException {
        writer.flush();
    }

    @Override
    public void enablePrettyPrint() {
        // Two spaces of indentation for each nesting level.
        writer.setIndent("  ");
    }

    @Override
    public void writeEndObject() throws IOException {
        writer.endObject();
    }

    @Override
    public void writeFieldName(String text) throws IOException {
        // A name must be followed by a value or a begin call before the next name, or JsonWriter
        // throws IllegalStateException.
        writer.name(text);
    }

    @Override
    public void writeString(String text) throws IOException {
        writer.value(text);
    }

    @Override
    public void writeNumber(BigInteger number) throws IOException {
        // BigInteger and BigDecimal go through value(Number), which writes their toString form; a
        // BigDecimal with a negative scale, such as 1E+3, is therefore written in exponent form.
        writer.value(number);
    }

    @Override
    public void writeNull() throws IOException {
        writer.nullValue();
    }

    @Override
    public void writeEndArray() throws IOException {
        writer.endArray();
    }

    @Override
    public void writeStartArray() throws IOException {
        writer.beginArray();
    }

    @Override
    public void writeNumber(float number) throws IOException {
        writer.value(number);
    }

    @Override
    public void writeStartObject() throws IOException {
        writer.beginObject();
    }

    @Override
    public void writeNumber(long number) throws IOException {
        writer.value(number);
    }

    @Override
    public void writeNumber(BigDecimal number) throws IOException {
        writer.value(number);
    }

    @Override
    public void writeBoolean(boolean value) throws IOException {
        writer.value(value);
    }

    @Override
    public void writeNumber(double number) throws IOException {
        writer.value(number);
    }

    @Override
    public void writeNumber(int number) throws IOException {
        writer.value(number);
    }

    @Override
    public void writeNumber(String encodedValue) throws IOException {
        // The number's text is written as it is.
        writer.jsonValue(encodedValue);
    }

    @Override
    public JsonFactory getFactory() {
        return factory;
    }
}
