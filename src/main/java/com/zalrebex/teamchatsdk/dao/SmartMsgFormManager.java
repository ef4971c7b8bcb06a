/*
 * Builds and merges the JSON text used by smart-message forms. It fills form field values from
 * parameter and action objects, produces reply strings for sending, and wraps shared media or
 * contacts in fixed message templates. generateSmartMessageResponse chooses a merge path from the
 * message type and whether the user is responding, then passes the merged object to one of the
 * string builders. processParsedObject, generateJsonWithDict and generateJsonFromArray write JSON
 * text by hand: strings are escaped through StringsUtility and other scalars are quoted. Every
 * member is static, and some merges change the caller's objects in place.
 */
package com.zalrebex.teamchatsdk.dao;

import android.content.Context;
import android.text.TextUtils;

import com.zalrebex.teamchatsdk.utility.DebugUtility;
import com.zalrebex.teamchatsdk.utility.StringsUtility;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers; the static string fields below are read and never reassigned.
 */
public class SmartMsgFormManager {

    /**
     * Prefix for debug log tags; mergeParamsWithAction appends its own method name to it.
     */
    private static String TAG = "<<<<<<<<<<<<<SmartMsgFormManager>>>>>>>>>>>>>>>";
    /**
     * JSON keys shared by the methods below: "fields" holds the array of field objects, each of
     * which carries "name" and "value"; "type" marks the message type in built replies.
     */
    private static String FIELDS = "fields";
    private static String TYPE = "type";
    private static String NAME = "name";
    private static String VALUE = "value";

    /**
     * Image share template with one media entry that has empty file attributes and mtype
     * image/jpeg; constructShareMediaWithMediaDict parses it afresh on each call and overlays the
     * caller's entries, so the string itself never changes.
     */
    private static String rmformjson_media =    "{\"type\":\"primary\",\"content\":{\"media\":[{\"caption\":\"\",\"src\":\"\",\"fileName\":\"\",\"fileMime\":" +
                                                "\"\",\"fileUrl\":\"\",\"fileId\":\"\",\"height\":\"\",\"width\":\"\",\"size\":\"\",\"preview\":" +
                                                "\"\",\"mtype\":\"image/jpeg\"}]},\"xslt\":\"rmform-2.7.3\",\"summdesc\":{\"fields\":[]},\"detail" +
                                                "sLinkVisibility\":\"none\",\"detdesc\":{\"showcount\":\"false\",\"fields\":[]},\"actions\":{\"ac" +
                                                "titem\":[]},\"comments\":{\"addcomment\":\"true\"},\"minCrv\":\"4\",\"displayname\":\"Photo\"}";

    /**
     * Contact share template; constructShareContactJsonFromDictionary keeps its media entry but
     * replaces the whole contacts array, so the two sample contacts inside never reach the output.
     */
    private static String rmformjson_contact =  "{\"type\":\"primary\",\"content\":{\"media\":[{\"mtype\":\"contact\",\"contacts\":[{\"name\":\"contact-" +
                                                "name1\",\"pl\":\"{\\\"name\\\":\\\"contact-name1\\\",\\\"email\\\":[{\\\"label\\\":\\\"work\\\",\\\"ema" +
                                                "il\\\":\\\"email1\\\"},{\\\"label\\\":\\\"home\\\",\\\"email\\\":\\\"email2\\\"}],\\\"phone\\\":[{\\\"lab" +
                                                "el\\\":\\\"work\\\",\\\"email\\\":\\\"1234567890\\\"},{\\\"label\\\":\\\"home\\\",\\\"email\\\":\\\"098765" +
                                                "4321\\\"}]}\"},{\"name\":\"contact-name2\",\"pl\":\"{\\\"name\\\":\\\"contact-name2\\\",\\\"email\\\":[{\\\"l" +
                                                "abel\\\":\\\"work\\\",\\\"email\\\":\\\"email1\\\"},{\\\"label\\\":\\\"home\\\",\\\"email\\\":\\\"email2\\\"}]," +
                                                "\\\"phone\\\":[{\\\"label\\\":\\\"work\\\",\\\"email\\\":\\\"1234567890\\\"},{\\\"label\\\":\\\"home\\\",\\\"emai" +
                                                "l\\\":\\\"0987654321\\\"}]}\"}]}]},\"xslt\":\"rmform-2.7.3\",\"summdesc\":{\"fields\":[]},\"detailsLin" +
                                                "kVisibility\":\"none\",\"detdesc\":{\"showcount\":\"false\",\"fields\":[]},\"actions\":{\"actitem\":[]},\"c" +
                                                "omments\":{\"addcomment\":\"true\"},\"minCrv\":\"4\",\"displayname\":\"Contact\"}";

    /**
     * File share template without caption, width or height; it is chosen when the media dictionary
     * has neither width nor height.
     */
    private static String rmformjson_file =     "{\"type\":\"primary\",\"content\":{\"media\":[{\"fileName\":\"\",\"fileMime\":\"\",\"fileUrl\":" +
                                                "\"\",\"fileId\":\"\",\"size\":\"\",\"preview\":\"\",\"mtype\":\"file\"}]},\"xslt\":\"rmform-2.7.3\",\"summ" +
                                                "desc\":{\"fields\":[]},\"detailsLinkVisibility\":\"none\",\"detdesc\":{\"showcount\":\"false\",\"fields\":[]" +
                                                "},\"actions\":{\"actitem\":[]},\"comments\":{\"addcomment\":\"true\"},\"minCrv\":\"4\",\"displayname\":\"File\"}";

    /**
     *
     * @param param originalJson
     * @param action createdJson with values
     * @return JSONArray
     */

    public static JSONArray mergeParamsWithAction(JSONObject param, JSONObject action) {
        // For each field of action whose name holds a dot, walks param along the dotted path and
        // writes the last string met into that field's value; names without a dot are left as they
        // are. Fields change in place, so the caller's action object is modified too. Example:
        // name "content.media.0.caption" with param {"content":{"media":[{"caption":"hi"}]}} steps
        // into content, stays there over media, takes element 0 and reads "hi".
        String tag = TAG + "mergeParamsWithAction";
        JSONArray fieldsJson = null;
        try {
            String myString= null;
            // getJSONArray throws when action has no fields array, and the catch below then
            // returns null. A later JSONException, such as a numeric step past the end of an
            // array, stops the whole loop but still returns the array with the fields done so far.
            fieldsJson = action.getJSONArray(FIELDS);
            if (fieldsJson != null) {

                for (int i = 0; i < fieldsJson.length(); i++) {
                    String name = fieldsJson.getJSONObject(i).getString(NAME);
                    String[] splitString = null;
                    if (name.contains(".")) {
                        // The character class matches a literal dot, because a bare dot in a regex
                        // would match any character.
                        splitString = name.split("[.]");
                    }

                    JSONArray fieldsArray = null;
                    JSONObject changedObject = fieldsJson.getJSONObject(i);
                    if ((splitString != null) && (splitString.length > 0)) {
                        // we have to search in the original json for value
                        Object data = null;
                        // paramsData is the object that name lookups run against; data is the last
                        // value reached. A key missing from paramsData leaves data unchanged
                        // rather than failing.
                        JSONObject paramsData = param;
                        for (int j = 0; j < splitString.length; j++) {
                            String key = splitString[j];
                            DebugUtility.debugLog(tag + " key ======" + key);
                            if (key != null) {
                                // A numeric segment indexes the array reached by the previous
                                // segment; if data is not an array, the step is skipped.
                                if (key.matches("[0-9]+")) {
                                    if ((data != null) && (data instanceof JSONArray)) {
                                        JSONArray jsonarray = (JSONArray) data;
                                        data = jsonarray.get(Integer.parseInt(key));
                                    }
                                } else {
                                    // paramsData is null right after a "fields" segment, so a name
                                    // segment there does nothing; otherwise the lookup also clears
                                    // fieldsArray so the fields array is no longer reimposed.
                                    if (paramsData != null) {
                                        data = paramsData.has(key) ? paramsData.get(key) : data;
                                        fieldsArray = null;
                                    }
                                }
                                // After a "fields" segment, data is reset to that array on each
                                // later step until a name segment clears it, so the next index
                                // turns into the object at that position. Example:
                                // "fields.0.value" takes param.fields, then element 0, then its
                                // "value".
                                if (fieldsArray != null) {
                                    JSONArray fieldsArrayValue = fieldsArray;
                                    data = (Object) fieldsArrayValue;
                                }

                                if (data != null) {
                                    if (data instanceof JSONArray) {
                                        // Only an array under "fields" is remembered; an array
                                        // under any other name leaves paramsData on its parent
                                        // until an index segment descends into it.
                                        if (key.equals("fields")) {
                                            fieldsArray = (JSONArray) data;
                                            paramsData = null;
                                        } else if(key.matches("[0-9]+")) {
                                            int someInteger = Integer.parseInt(key);
                                            // The bounds check keeps getJSONObject from throwing
                                            // on the fields path; an out-of-range index leaves
                                            // paramsData where it was.
                                            if (someInteger >= 0 && someInteger < ((JSONArray) data).length()) {
                                                JSONArray jsonarray = (JSONArray) data;
                                                paramsData = jsonarray.getJSONObject(Integer.parseInt(key));
                                            }
                                        }
                                    } else if (data instanceof JSONObject) {
                                        paramsData = (JSONObject) data;
                                    } else if (data instanceof String) {
                                        // myString keeps the most recent string on the path, so a
                                        // path that ends on a missing key or on a non-string still
                                        // writes an earlier string value.
                                        myString = (String) data;
                                    }
                                }
                            }
                        }
                        // The reset after writing stops the next field from inheriting this
                        // string.
                        if (myString != null) {
                            changedObject.put(VALUE, myString);
                            // changedObject is already the element held in fieldsJson, so this put
                            // stores the same object again.
                            fieldsJson.put(i, changedObject);
                            myString = null;
                        }
                        }
                    }
                }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fieldsJson;
    }

    /**
     * Builds the outgoing text for a smart message. For "meta", valueJSON is overlaid on
     * actionJson. Other types either fill paramJSON from valueJSON and pad it with actionJson
     * keys, or, when any of those three is null, tag valueJSON itself with the type. The result is
     * then written as a meta reply when responding, otherwise as a flattened form when formJSON is
     * given, else as plain toString or "".
     */
    public static String generateSmartMessageResponse(boolean isResponding, String smartType, JSONObject actionJson, JSONObject paramJSON, JSONObject formJSON, JSONObject valueJSON) {
        String responseMessage;
        JSONObject updatedValueJSON = null;
        if (smartType.equals("meta")) {
            updatedValueJSON = new JSONObject();
            try {
                updatedValueJSON.put(TYPE, smartType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The meta result is a new object with actionJson's keys overlaid by valueJSON's, so
            // both must be non-null and valueJSON wins on shared keys.
            updatedValueJSON = actionJson;
            updatedValueJSON = combineJsons(updatedValueJSON,valueJSON);

        } else {
            if ((paramJSON != null) && (valueJSON != null) && (actionJson != null)) {
                // Values keyed by dotted paths into paramJSON are written into a copy of it, then
                // the actionJson keys the values lack are added; if the copy cannot be rebuilt,
                // the merge yields null and updatedValueJSON stays null.
                JSONObject mergedValues = mergeFormJSONwithFormValues(paramJSON, valueJSON);
                mergedValues = mergeActionJSONwithValues(actionJson, mergedValues);
                if (mergedValues != null) {
                    updatedValueJSON = mergedValues;
                }

            } else {
                updatedValueJSON = valueJSON;
                try {
                    // This adds the type to the caller's valueJSON in place.
                    if (valueJSON != null) valueJSON.put(TYPE, smartType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (isResponding) {
            // Responding needs a non-null paramJSON, whose keys are iterated. The built object
            // always has a type key, so the text here is never null; real newlines are then turned
            // into a backslash followed by n.
            responseMessage = mergeResponsesForMetaTypeJsonwithValueDictJson(paramJSON, updatedValueJSON != null ? updatedValueJSON : new JSONObject());
            responseMessage = responseMessage.replace("\n", "\\n");
        } else {
            if (formJSON != null) {
                // paramJSON's keys replace formJSON's, and the merged fields list decides which
                // keys the flat output gets; paramJSON must be non-null here.
                responseMessage = constructJsonFromValues(combineJsons(formJSON, paramJSON), updatedValueJSON);
            } else if(updatedValueJSON != null) {
                responseMessage = updatedValueJSON.toString();
            } else {
                responseMessage = "";
            }
        }

        return responseMessage;

    }

    /**
     * Turns a form into a flat object: the form's keys other than fields are kept, and each named
     * field becomes a top-level key whose value comes from valueJson if present, else from the
     * field's own value. Example: fields [{"name":"a","value":"x"},{"name":"b","value":"y"}] with
     * valueJson {"a":"1"} gives a "1" and b "y". Returns "" if either input is null, and null on a
     * JSONException such as a missing fields array or a field with neither source of a value.
     */
    private static String constructJsonFromValues(JSONObject json, JSONObject valueJson) {
        String result = "";
        if (json != null && valueJson != null) {
            try {
                // The round trip through text gives a separate copy, so removing fields here
                // leaves json's fields array intact for the loop below.
                JSONObject finalJson = new JSONObject(json.toString());
                if (finalJson.has(FIELDS)) {
                    finalJson.remove(FIELDS);
                }
                JSONArray arrFields = json.getJSONArray(FIELDS);
                for (int i = 0; i < arrFields.length(); i++) {
                    Object obj = arrFields.get(i);
                    if ((obj instanceof JSONObject) && ((JSONObject) obj).has(NAME)) {
                        String key = ((JSONObject) obj).getString(NAME);
                        if (valueJson.has(key)) {
                            finalJson.put(key, valueJson.getString(key));
                        } else {
                            finalJson.put(key, ((JSONObject) obj).getString(VALUE));
                        }
                    }
                }
                result = finalJson.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                result = null;
            }
        }
        return result;
    }

    /**
     * Merges into a new object: every entry of json1, then every entry of json2, so json2 wins on
     * duplicate keys. Neither input is changed, and both must be non-null.
     */
    public static JSONObject combineJsons(JSONObject json1, JSONObject json2) {
        JSONObject mergedObj = new JSONObject();
        Iterator keys1 = json1.keys();
        Iterator keys2 = json2.keys();

        while (keys1.hasNext()) {
            String tmp_key = (String)keys1.next();
            try {
                mergedObj.put(tmp_key,json1.get(tmp_key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        while (keys2.hasNext()) {
            String tmp_key = (String)keys2.next();
            try {
                mergedObj.put(tmp_key,json2.get(tmp_key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mergedObj;
    }

    /**
     * Gives valuesJson every actionJson key it lacks, so submitted values win over action entries.
     * Both objects change in place: actionJson loses its fields array and valuesJson gains keys.
     * Returns null if either is null.
     */
    private static JSONObject mergeActionJSONwithValues(JSONObject actionJson, JSONObject valuesJson) {
        if (actionJson != null && valuesJson != null) {
            if (actionJson.has(FIELDS)) {
                actionJson.remove(FIELDS);
            }
            Iterator<String> iter = actionJson.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object obj = null;
                try {
                    obj = actionJson.get(key);
                    if (!valuesJson.has(key)) {
                        valuesJson.put(key, obj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            valuesJson = null;
        }

        return valuesJson;
    }

    /**
     * Rebuilds formJSON as text with values substituted by processParsedObject, then parses it
     * back; returns null when formJSON is null, when the text is empty or when it fails to parse.
     */
    private static JSONObject mergeFormJSONwithFormValues(JSONObject formJSON, JSONObject valueJSON) {
        JSONObject object = null;
        if (formJSON != null) {
            String returnVal = processParsedObject(formJSON, 0, null, "", valueJSON, "");
            if( (returnVal != null) && (returnVal.length() > 0)) {


                try {
                    object = new JSONObject(returnVal);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return object;
    }

    /**
     * Recursively writes object as JSON text. sumKey is the dotted path of object from the root,
     * such as "fields.0.value", and leafkey is its own key or index. Objects and arrays are
     * walked; at a scalar, the value held in sfparamsVal under that path replaces it if present,
     * otherwise the scalar is written as a quoted string, so numbers and booleans come out as
     * strings.
     */
    private static String processParsedObject(Object object, int depth, Object parent, String sumKey, JSONObject sfparamsVal, String leafkey) {
        String result = "";

        if (object instanceof JSONObject) {

            result = result.concat("\n{\n");

            if (object != null && ((JSONObject) object).length() > 0) {

                Iterator<String> iter = ((JSONObject) object).keys();
                while (iter.hasNext()) {

                    String key = iter.next();

                    result = result.concat("\"" + key + "\" : ");

                    String teststring;

                    // The root has an empty path, so top-level keys carry no leading dot.
                    if (sumKey.equals("")) {
                        teststring = key;
                    } else {
                        teststring = sumKey + "." + key;
                    }

                    try {
                        Object child = ((JSONObject) object).get(key);
                        if (child instanceof String){

                            // A string is escaped here and then written by the scalar branch; a
                            // replacement from sfparamsVal is quoted from its raw value by
                            // JSONObject.quote instead.
                            String escapedstring = StringsUtility.escapeString((String) child);
                            result = result.concat(processParsedObject(escapedstring, depth +1, object, teststring, sfparamsVal, key));

                        } else if (leafkey.equals("info") && child != null && child instanceof JSONArray && ((JSONArray)child).length() == 0) {

                            // An empty array held directly in an object stored under "info" is
                            // written as an empty string, or as its replacement if sfparamsVal
                            // holds its path.
                            result = result + processParsedObject("", depth +1, object, teststring, sfparamsVal, leafkey);

                        } else {

                            result = result.concat(processParsedObject(child, depth +1, object, teststring, sfparamsVal, key));
                        }

                        result = result.concat(" ,");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Drops the comma after the last member and leaves a trailing space; an empty
                // object yields only the braces with newlines.
                if (result.length() > 1) {
                    result = result.substring(0, result.length()-1);
                }
            }

            result = result.concat("\n}\n");

        } else if (object instanceof JSONArray) {

            // A top-level array gets no brackets; only arrays nested in an object or an array get
            // them.
            if (parent != null) {
                result = result.concat("[");
            }

            if (((JSONArray) object).length() > 0) {

                for (int i = 0; i < ((JSONArray) object).length(); i++) {

                    try {
                        Object child = ((JSONArray) object).get(i);
                        String myString = String.valueOf(i);
                        // Each element extends the path with its index, so "fields" becomes
                        // "fields.0".
                        String testString = sumKey + "." + myString;

                        result = result.concat(processParsedObject(child, depth + 1, object, testString, sfparamsVal, myString));

                        result = result.concat(",");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                // Drops the comma after the last element; an empty nested array writes only its
                // brackets.
                if (result.length() > 1) {
                    result = result.substring(0, result.length()-1);
                }
            }

            if (parent != null) {
                result = result.concat("]\n");
            }

        } else if ((sfparamsVal != null) && (sfparamsVal.has(sumKey))) {

            // Reached for a scalar whose dotted path is present in sfparamsVal.
            try {
                if (sfparamsVal.get(sumKey) instanceof JSONArray) {

                    // An array replacement is written element by element by generateJsonFromArray.
                    result = result + generateJsonFromArray((JSONArray) sfparamsVal.get(sumKey));

                } else {
                    try {
                        result = result.concat(" " + JSONObject.quote(sfparamsVal.getString(sumKey)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Any newline left in the substituted text is written as a backslash followed by n.
            result = result.replace("\n", "\\n");

        } else {

            // An unmatched scalar is wrapped in quotes with no escaping here; strings arrive
            // already escaped from the object branch.
            result = result.concat(" \"" + object.toString() + "\"");
        }

        return result;
    }

    /**
     * Writes a JSON array as text: objects go through generateJsonWithDict, nested arrays recurse,
     * strings are escaped and quoted, and other values are quoted from their string form. An empty
     * array gives "[]". An empty nested object comes back null from generateJsonWithDict and is
     * concatenated as null, so ["a", 1, {}] becomes ["a","1",null].
     */
    public static String generateJsonFromArray(JSONArray array) {
        String jsonString = "";
        jsonString = jsonString + "[";
        if (array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {

                try {
                    Object object = array.get(i);
                    if (object instanceof JSONObject) {
                        jsonString = jsonString + generateJsonWithDict((JSONObject) object) + ",";
                    } else if (object instanceof JSONArray) {
                        jsonString = jsonString + generateJsonFromArray((JSONArray) object) + ",";
                    } else if (object instanceof String) {
                        jsonString = jsonString + "\"" + StringsUtility.escapeString((String) object) + "\",";
                    } else {
                        jsonString = jsonString + "\"" + object + "\",";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Removes the comma after the last element.
            if (jsonString.length() > 1) {
                jsonString = jsonString.substring(0, jsonString.length()-1);
            }
        }
        return jsonString+ "]";
    }

    /**
     * Builds a reply for a smart form of messageType. With paramDict, the reply is paramDict
     * overlaid by actionDict, minus fields. Without it, the form definition is loaded by name and
     * passed with actionDict to mergeResponsesCurrentJson. An empty messageType gives "", and so
     * does any exception, such as a null actionDict on the first path.
     */
    public static String genrateSmartFormResponse(Context context, String messageType, JSONObject paramDict, JSONObject actionDict) {
        try {
            JSONObject resultDict = new JSONObject();

            if (!TextUtils.isEmpty(messageType)) {
                if (paramDict != null) {

                    Iterator<String> paramDictKeys = paramDict.keys();

                    if (paramDictKeys != null) {

                        while (paramDictKeys.hasNext()) {
                            String key = paramDictKeys.next();
                            resultDict.put(key, paramDict.get(key));
                        }
                    }
                    Iterator<String> actionDictKeys = actionDict.keys();

                    if (actionDictKeys != null) {

                        while (actionDictKeys.hasNext()) {
                            String key = actionDictKeys.next();
                            resultDict.put(key, actionDict.get(key));
                        }
                    }

                    // fields is removed after both merges, so the fields array of neither input
                    // reaches the reply.
                    resultDict.remove(FIELDS);

                    return resultDict.toString();

                } else {

                    FormJSON formJSON = FormJSON.formJSONWithName(messageType, context);
                    // getData must hold JSON text; a parse failure lands in the catch and yields
                    // "".
                    JSONObject dictionary = new JSONObject(formJSON.getData());
                    return mergeResponsesCurrentJson(dictionary, actionDict);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Flattens a form's fields into name and value pairs. type comes from selectedDict, else "".
     * Each field takes its value from selectedDict under its name, else from the field itself, and
     * pairs with an empty name or empty value are dropped. Example: fields
     * [{"name":"a","value":"1"},{"name":"b"}] with selectedDict {"type":"t"} gives
     * {"type":"t","a":"1"}. Returns "" on a JSONException such as a missing fields array; respJson
     * must be a JSONObject.
     */
    public static String mergeResponsesCurrentJson(Object respJson, JSONObject selectedDict) {

        String result;
        JSONObject finalDict = new JSONObject();

        try {
            JSONArray fieldsArry  = ((JSONObject)respJson).getJSONArray(FIELDS);

            String key;
            String value;

            // type is always set, so generateJsonWithDict below never gets an empty object and
            // never returns null here.
            if (selectedDict.has(TYPE)) {

                finalDict.put(TYPE, selectedDict.get(TYPE));

            } else {
                finalDict.put(TYPE, "");
            }

            for (int i = 0; i < fieldsArry.length(); i++) {

                Object obj = fieldsArry.get(i);

                if (obj instanceof JSONObject) {
                    key = "";
                    value = "";

                    if (((JSONObject) obj).has(NAME)) {

                        key = ((JSONObject) obj).getString(NAME);
                    }

                    if (selectedDict.has(key)) {

                        value = selectedDict.getString(key);

                    } else if (((JSONObject) obj).has(VALUE)) {

                        value = ((JSONObject) obj).getString(VALUE);
                    }

                    if ((key.length() > 0) && (value.length() > 0)){

                        finalDict.put(key, value);
                    }
                }
            }
            result = generateJsonWithDict(finalDict);

        } catch (JSONException e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }


    /**
     * Writes an object as JSON text by hand: nested objects and arrays recurse, strings are
     * escaped, and other values such as numbers and booleans are quoted as strings. Returns null
     * for a null or empty object, so only callers that always add a key are sure to get text back.
     */
    private static String generateJsonWithDict(JSONObject finalDict) {
        String toReturn = "";
        if (finalDict != null && finalDict.length() > 0) {
            toReturn = toReturn + "{";
            Iterator<String> iter = finalDict.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object obj = null;
                try {
                    obj = finalDict.get(key);
                    if (obj instanceof JSONObject) {
                        if (key.equals("key2")) {
                        }
                        toReturn = toReturn + "\"" + key + "\":" + generateJsonWithDict((JSONObject) obj) + ",";

                    } else if (obj instanceof JSONArray) {

                        toReturn = toReturn + "\"" + key + "\":" + generateJsonFromArray((JSONArray) obj) + ",";

                    } else if (obj instanceof String) {

                        toReturn = toReturn + "\"" + key + "\":\"" + StringsUtility.escapeString((String) obj) + "\",";

                    } else {

                        toReturn = toReturn + "\"" + key + "\":\"" + obj + "\",";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Removes the comma after the last pair.
            if (toReturn.length() > 1) {
                toReturn = toReturn.substring(0, toReturn.length()-1);
            }
            toReturn = toReturn.concat("}");
        } else {
            toReturn = null;
        }
        return toReturn;
    }

    /**
     * Builds the meta reply. type starts as "meta" and each top-level string in the form is
     * copied. Each named field in a form array adds its name and value, unless valueDict already
     * has that name. Then valueDict is overlaid. Example: form
     * {"title":"T","fields":[{"name":"a","value":"1"},{"name":"b","value":"2"}]} with valueDict
     * {"b":"9"} gives type "meta", title "T", a "1" and b "9".
     */
    private static String mergeResponsesForMetaTypeJsonwithValueDictJson(JSONObject formresponseJsonDict, JSONObject valueDict) {

        JSONObject finalDict = new JSONObject();

        String key = TYPE;
        try {
            finalDict.put(key, "meta");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Iterator<String> iter = formresponseJsonDict.keys();
        while (iter.hasNext()) {
            String formKey = iter.next();
            try {
                Object objectval = formresponseJsonDict.get(formKey);

                String keyname = "";
                String keyval = "";
                if (objectval instanceof JSONArray) {
                    for (int i = 0; i < ((JSONArray) objectval).length(); i++) {

                        keyname = "";
                        keyval = "";

                        // A non-object element throws, and the catch skips the rest of that array
                        // before the next form key. Form values that are neither arrays nor
                        // strings are ignored.
                        JSONObject innerDict = ((JSONArray) objectval).getJSONObject(i);

                        if (innerDict != null) {

                            if (innerDict.has("name")) {

                                keyname = innerDict.getString("name");
                            }

                            if (innerDict.has("value")) {

                                keyval = innerDict.getString("value");
                            }

                            // Fields with an empty name or empty value are skipped, as are names
                            // that valueDict supplies itself.
                            if (keyname != null && keyname.length() > 0 && (keyval != null) && (keyval.length() > 0) && (!valueDict.has(keyname))) {

                                finalDict.put(keyname,keyval);
                            }
                        }
                    }

                } else if (objectval instanceof String) {

                    // A string-valued form key named type can replace "meta", and valueDict's type
                    // then replaces both.
                    finalDict.put(formKey, objectval);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // valueDict wins on every shared key, and the type key keeps the merged object non-empty,
        // so this never returns null.
        return generateJsonWithDict(combineJsons(finalDict, valueDict));
    }


    /**
     * Wraps a media dictionary in a share template: the file template when it has neither width
     * nor height, otherwise the image template. The template's single media entry is overlaid with
     * mediaDict's keys, with the caller winning, and put back as the only entry. Returns null for
     * a null dictionary or on a JSON error. Example: {"fileName":"a.pdf","size":"10"} gives the
     * file template with those two filled and mtype still "file".
     */
    public static String constructShareMediaWithMediaDict(JSONObject mediaDict) {
        if (mediaDict != null) {
            String jsonString = null;
            // Either dimension alone is enough to pick the image template.
            if(!mediaDict.has("width") && !mediaDict.has("height")) {
                jsonString = rmformjson_file;
            } else {
                jsonString = rmformjson_media;
            }
            if (jsonString != null) {
                try {
                    JSONObject jsonDictionary = new JSONObject(jsonString);
                    if (jsonDictionary != null && jsonDictionary.has("content")) {

                        JSONObject contentObj = jsonDictionary.getJSONObject("content");
                        if (contentObj != null && contentObj.has("media")) {
                            JSONArray mediaArray = contentObj.getJSONArray("media");
                            if (mediaArray != null) {
                                JSONObject updatedSharedMediaDictionary = mediaArray.getJSONObject(0);
                                if (updatedSharedMediaDictionary != null && mediaDict != null) {
                                    updatedSharedMediaDictionary = combineJsons(updatedSharedMediaDictionary, mediaDict);
                                    JSONArray mediaArray1 = new JSONArray();
                                    mediaArray1.put((Object) updatedSharedMediaDictionary);
                                    contentObj.put("media", mediaArray1);
                                    jsonDictionary.put("content", contentObj);
                                    return jsonDictionary.toString();
                                }
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Puts contactDict as the only entry in the contacts array of the contact template's single
     * media entry, which keeps mtype "contact" and the template's other keys; returns null on a
     * JSON error.
     */
    public static String constructShareContactJsonFromDictionary(JSONObject contactDict) {
        String jsonString = rmformjson_contact;
        if (jsonString != null) {
            try {
                JSONObject jsonDictionary = new JSONObject(jsonString);
                if (jsonDictionary != null && jsonDictionary.has("content")) {
                    JSONObject contentObj = jsonDictionary.getJSONObject("content");
                    if (contentObj != null && contentObj.has("media")) {
                        JSONArray mediaArray = contentObj.getJSONArray("media");
                        if (mediaArray != null) {
                            JSONObject mutableContactDict = mediaArray.getJSONObject(0);
                            JSONArray contactsArray = new JSONArray();
                            contactsArray.put((Object) contactDict);
                            mutableContactDict.put("contacts", (Object) contactsArray);
                            JSONArray mediaArray1 = new JSONArray();
                            mediaArray1.put((Object) mutableContactDict);
                            contentObj.put("media", (Object) mediaArray1);
                            jsonDictionary.put("content", (Object) contentObj);
                            return jsonDictionary.toString();
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
