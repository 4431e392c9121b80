package app.json;

import json.JsonGenerator;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

import stream.JsonWriter;

/**
 * Each method forwards one call to the JsonWriter and keeps no state of its own. Nesting and
 * name/value order are therefore enforced only by the writer.
 */
class JsonGeneratorAdapter extends JsonGenerator {
    private final JsonWriter writer;
    private final JsonFactoryImpl factory;

    JsonGeneratorAdapter(JsonFactoryImpl factory, JsonWriter writer) {
        this.factory = factory;
        this.writer = writer;
        // Lenient mode is switched on for every generator, and no method here turns it off.
        writer.setLenient(true);
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }

    @Override
    public void flush() {
        writer.flush();
    }

    @Override
    public void enablePrettyPrint() {
        // Two spaces per nesting level.
        writer.setIndent("  ");
    }

    @Override
    public void writeEndObject() {
        writer.endObject();
    }

    @Override
    public void writeFieldName(String text) {
        writer.name(text);
    }

    @Override
    public void writeString(String text) {
        writer.value(text);
    }

    @Override
    public void writeNumber(BigInteger number) {
        writer.value(number);
    }

    @Override
    public void writeNull() {
        writer.nullValue();
    }

    @Override
    public void writeEndArray() {
        writer.endArray();
    }

    @Override
    public void writeStartArray() {
        writer.beginArray();
    }

    @Override
    public void writeNumber(float number) {
        writer.value(number);
    }

    @Override
    public void writeStartObject() {
        writer.beginObject();
    }

    @Override
    public void writeNumber(long number) {
        writer.value(number);
    }

    @Override
    public void writeNumber(BigDecimal number) {
        writer.value(number);
    }

    @Override
    public void writeBoolean(boolean value) {
        writer.value(value);
    }

    @Override
    public void writeNumber(double number) {
        writer.value(number);
    }

    @Override
    public void writeNumber(int number) {
        writer.value(number);
    }
}
