/*
 * Gson adapter that writes a Uri as its string form and reads it back with Uri.parse; a null Uri
 * becomes JSON null, and JsonNull.INSTANCE reads back as null.
 */
package com.ixlevia.photostudio.utils;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class UriDeSerializer implements JsonDeserializer, JsonSerializer<Uri> {

    @Override
    public JsonElement serialize(Uri src, Type typeOfSrc, JsonSerializationContext context) {
        return (src != null ? new JsonPrimitive(src.toString()) : JsonNull.INSTANCE);
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Delegates to parseUri, which returns a Uri even though this method is declared to return
        // Object.
        return parseUri(json, typeOfT, context);
    }

    public Uri parseUri(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return (json == JsonNull.INSTANCE ? null : Uri.parse(json.getAsString()));
    }

}
