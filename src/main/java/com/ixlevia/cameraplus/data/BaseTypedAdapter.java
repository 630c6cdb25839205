/*
 * Gson adapter that stores a value as a JSON object with two members: "type" holds the value's
 * runtime class name and "data" holds its usual serialized form. serialize writes that wrapper.
 * deserialize reads both members, loads the named class, and has the context deserialize "data" as
 * that concrete class instead of the declared type. This lets a field declared with an abstract
 * type come back as the subclass that was written.
 */
package com.ixlevia.cameraplus.data;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

// Adapter which adds support of serialization/deserialization with abstract classes
public class BaseTypedAdapter<T> implements JsonDeserializer<T>, JsonSerializer<T> {

    /**
     * Fails with a JsonParseException naming the member, so an object not written by serialize is
     * rejected here and does not cause a null failure later.
     */
    private JsonElement getRequiredMember( JsonObject wrapper, String memberName )
    {
        JsonElement elem = wrapper.get( memberName );
        if ( elem == null ){
            throw new JsonParseException( "no '" + memberName + "' member found in what was expected to be an interface wrapper" );
        }
        return elem;
    }

    private Type resolveType( JsonElement typeElem )
    {
        try{
            // Class.forName accepts the binary name that serialize writes, such as Outer$Inner for
            // a nested class. A class that can't be found is rethrown as a JsonParseException.
            return Class.forName(typeElem.getAsString() );
        }
        catch ( ClassNotFoundException e){
            throw new JsonParseException( e );
        }
    }

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // The cast throws ClassCastException if the element is not a JSON object, for example a
        // bare string or an array.
        JsonObject wrapper = (JsonObject) json;
        JsonElement typeElem = getRequiredMember( wrapper, "type" );
        JsonElement dataElem = getRequiredMember( wrapper, "data" );
        Type actualType = resolveType( typeElem );
        return context.deserialize( dataElem, actualType );
    }

    @Override
    public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        result.addProperty( "type", src.getClass().getName() );
        result.add( "data", context.serialize( src ) );
        return result;
    }
}
