/*
 * Delegates each FFImage to a separate Gson whose only filter is the @Expose annotation.
 */
package com.elsadex.libs.spa.utils;

import com.elsadex.libs.spa.FFImage;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Serializes an FFImage for the SPA web page with only the fields marked for serialization.
 */
public class CustomFFImageSerializer implements JsonSerializer<FFImage> {

    @Override
    public JsonElement serialize(FFImage src, Type typeOfSrc, JsonSerializationContext context) {
        // A fresh Gson is built instead of using the passed context, because serializing FFImage
        // through the context would call this serializer again and recurse.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJsonTree(src);
    }
}
