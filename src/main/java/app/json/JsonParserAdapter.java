/*
 * Turns Gson's pull reader into the Google API client's token stream. nextToken peeks the next
 * Gson token, maps it and consumes it at once. The start of an array or object is the exception:
 * it is consumed only on the following nextToken, or skipped whole by skipChildren. currentText
 * holds each token's text, numbers included, and the numeric getters parse it on demand after
 * checking the token type. A stack with one entry per open container keeps the last field name
 * seen there for getCurrentName.
 */
package app.json;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonParser;
import com.google.api.client.json.JsonToken;

import java.io.EOFException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.stream.JsonReader;
import com.google.api.client.util.Preconditions;

class JsonParserAdapter extends JsonParser {
    private final JsonReader reader;
    private final JsonFactoryImpl factory;
    private JsonToken currentToken;
    // current field name for each open container
    private List<String> contextStack = new ArrayList<>();
    /**
     * Text of the current token: the string or number as read, a bracket or keyword for the other
     * tokens, or null after the end.
     */
    private String currentText;

    JsonParserAdapter(JsonFactoryImpl factory, JsonReader reader) {
        this.factory = factory;
        this.reader = reader;
        reader.setLenient(true);
    }

    @Override
    public String getText() {
        return currentText;
    }

    @Override
    public short getShortValue() {
        verifyNumberToken();
        // Parses the stored text, so a float token such as 1.5 throws NumberFormatException here
        // instead of being truncated.
        return Short.parseShort(currentText);
    }

    @Override
    public String getCurrentName() {
        // At a start token the new container has not been pushed yet, so this returns the field
        // that holds it; at an end token it has already been popped, so the parent's name is
        // returned.
        if (contextStack.isEmpty()) {
            return null;
        }
        return contextStack.get(contextStack.size() - 1);
    }

    @Override
    public byte getByteValue() {
        verifyNumberToken();
        return Byte.parseByte(currentText);
    }

    @Override
    public JsonToken getCurrentToken() {
        return currentToken;
    }

    @Override
    public JsonParser skipChildren() throws IOException {
        // Acts only on a start token whose container has not been entered yet. skipValue consumes
        // the whole container, and the token becomes the matching end so that the next nextToken
        // does not try to begin it. No stack entry was pushed, so none is popped.
        if (currentToken != null) {
            switch (currentToken) {
                case START_ARRAY:
                    reader.skipValue();
                    currentText = "]";
                    currentToken = JsonToken.END_ARRAY;
                    break;

                case START_OBJECT:
                    reader.skipValue();
                    currentText = "}";
                    currentToken = JsonToken.END_OBJECT;
                    break;

                default:
                    break;
            }
        }
        return this;
    }

    @Override
    public JsonToken nextToken() throws IOException {
        // enter the container opened by the previous token
        if (currentToken != null) {
            // Entering the container only now is what lets skipChildren skip one that has been
            // reported but not yet entered; the pushed null is later replaced by the first field
            // name.
            switch (currentToken) {
                case START_ARRAY:
                    reader.beginArray();
                    contextStack.add(null);
                    break;

                case START_OBJECT:
                    reader.beginObject();
                    contextStack.add(null);
                    break;

                default:
                    break;
            }
        }

        com.google.gson.stream.JsonToken nextToken;

        try {
            nextToken = reader.peek();
        } catch (EOFException e) {
            nextToken = com.google.gson.stream.JsonToken.END_DOCUMENT;
        }

        switch (nextToken) {
            case BEGIN_ARRAY:
                currentText = "[";
                currentToken = JsonToken.START_ARRAY;
                break;

            case END_ARRAY:
                currentText = "]";
                currentToken = JsonToken.END_ARRAY;
                // The entry is popped before endArray, and from here on getCurrentName reports the
                // enclosing container's field.
                contextStack.remove(contextStack.size() - 1);
                reader.endArray();
                break;

            case BEGIN_OBJECT:
                currentText = "{";
                currentToken = JsonToken.START_OBJECT;
                break;

            case END_OBJECT:
                currentText = "}";
                currentToken = JsonToken.END_OBJECT;
                contextStack.remove(contextStack.size() - 1);
                reader.endObject();
                break;

            case BOOLEAN:
                // Boolean, null, string and number values are consumed right here, so the reader
                // is already past the value when its token is returned.
                if (reader.nextBoolean()) {
                    currentText = "true";
                    currentToken = JsonToken.VALUE_TRUE;
                } else {
                    currentText = "false";
                    currentToken = JsonToken.VALUE_FALSE;
                }
                break;

            case NULL:
                currentText = "null";
                currentToken = JsonToken.VALUE_NULL;
                reader.nextNull();
                break;

            case STRING:
                currentText = reader.nextString();
                currentToken = JsonToken.VALUE_STRING;
                break;

            case NUMBER:
                // Numbers are kept as text so no precision is lost before a getter parses them.
                currentText = reader.nextString();
                // Int or float depends only on a decimal point: 2.0 is a float token, while 1e5
                // counts as an int token and then fails getIntValue.
                if (currentText.indexOf('.') == -1) {
                    currentToken = JsonToken.VALUE_NUMBER_INT;
                } else {
                    currentToken = JsonToken.VALUE_NUMBER_FLOAT;
                }
                break;

            case NAME:
                currentText = reader.nextName();
                currentToken = JsonToken.FIELD_NAME;
                // Gson reports names only inside an object, which nextToken has already entered
                // and pushed, so there is an entry to overwrite.
                contextStack.set(contextStack.size() - 1, currentText);
                break;

            case END_DOCUMENT:
            default:
                // After the end both text and token are null, and further calls keep returning
                // null.
                currentText = null;
                currentToken = null;
                break;
        }

        return currentToken;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    @Override
    public BigInteger getBigIntegerValue() {
        verifyNumberToken();
        // new BigInteger fails on a float token such as 1.5.
        return new BigInteger(currentText);
    }

    @Override
    public BigDecimal getDecimalValue() {
        verifyNumberToken();
        return new BigDecimal(currentText);
    }

    @Override
    public double getDoubleValue() {
        verifyNumberToken();
        // Accepts both int and float text; for example, 3 gives 3.0.
        return Double.parseDouble(currentText);
    }

    @Override
    public JsonFactory getFactory() {
        return factory;
    }

    @Override
    public float getFloatValue() {
        verifyNumberToken();
        return Float.parseFloat(currentText);
    }

    @Override
    public int getIntValue() {
        verifyNumberToken();
        return Integer.parseInt(currentText);
    }

    @Override
    public long getLongValue() {
        verifyNumberToken();
        return Long.parseLong(currentText);
    }

    private void verifyNumberToken() {
        // Throws IllegalArgumentException unless the current token is a number, so a quoted value
        // such as "12" cannot be read through these getters.
        Preconditions.checkArgument(currentToken == JsonToken.VALUE_NUMBER_INT || currentToken == JsonToken.VALUE_NUMBER_FLOAT);
    }
}
