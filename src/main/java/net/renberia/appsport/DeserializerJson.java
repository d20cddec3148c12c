package net.renberia.appsport;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Classe qui estun deserializer (qui converti les réponses json en java) quand la réponse est de type MyResponse
 * Il ajoute le type précis de la réponse data
 */
public class DeserializerJson implements JsonDeserializer<MyResponse> {
    /**
     * The element type for "data". Every MyResponse decoded by this Gson instance uses this same
     * class.
     */
    private Class classToDeserialize;

    public DeserializerJson(Class _classToDeserialize){
        classToDeserialize = _classToDeserialize;
    }

    /**
     * <p/>Gson invokes this call-back method during deserialization when it encounters a field of the
     * specified type.<p/>
     *
     * In the implementation of this call-back method, you should consider invoking
     * {@link JsonDeserializationContext#deserialize(JsonElement, java.lang.reflect.Type)} method to create objects
     * for any non-trivial field of the returned object. However, you should never invoke it on the
     * the same type passing {@code json} since that will cause an infinite loop
     * (Gson will call your call-back method again).
     *
     * @param json    The Json data being deserialized
     * @param typeOfT The type of the Object to deserialize to
     * @return a deserialized object of the specified type typeOfT which is a subclass of {@code T}
     * @throws JsonParseException if json is not in the expected format of {@code typeOfT}
     */
    @Override
    public MyResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject content = json.getAsJsonObject();
        Gson g = new Gson();
        // Uses a fresh Gson rather than context, so this deserializer is not re-entered. This pass
        // fills every field except a typed data.
        MyResponse message = g.fromJson(json, typeOfT);


        JsonElement dataElement = content.get("data");
        // Stays null when data is missing, JSON null or a primitive, and data is then left null.
        Type classTypeToDeserialize = null ;
        if (dataElement instanceof  JsonArray) {
            // An array becomes List<classToDeserialize>, and an object becomes a single instance.
            classTypeToDeserialize = new ListParameterizedType(classToDeserialize);
        } else if (dataElement instanceof  JsonObject) {

            classTypeToDeserialize = classToDeserialize;
        }

        // Overwrites whatever the first pass placed in data.
        message.setData(classTypeToDeserialize == null ? null : g.fromJson(dataElement,classTypeToDeserialize));
        return message;
    }
}
