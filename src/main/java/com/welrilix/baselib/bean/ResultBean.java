/*
 * Gson target for the server's reply: resultCode and errMessage are read as usual, and resultValue
 * goes through JsonTextAdapter. That adapter turns whatever JSON the value holds into text for the
 * caller to parse later.
 */
package com.welrilix.baselib.bean;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * 服务端接口的通用返回结构：{"resultCode":0,"resultValue":...,"errMessage":"..."}。
 * <p>
 * resultCode为0表示成功。resultValue由调用方自己再解析（JSON文本），
 * 所以服务端不论把它写成字符串还是JSON对象/数组，这里都统一保存为JSON文本。
 */
public class ResultBean {

    private int resultCode;

    @JsonAdapter(JsonTextAdapter.class)
    private String resultValue;

    private String errMessage;

    public int getResultCode() {
        return resultCode;
    }

    public String getResultValue() {
        return resultValue;
    }

    public String getErrMessage() {
        return errMessage;
    }

    /**
     * 字符串原样读出；对象、数组、数字等读出其JSON文本；null读出null。
     */
    public static class JsonTextAdapter extends TypeAdapter<String> {

        @Override
        public void write(JsonWriter out, String value) throws IOException {
            // Writing always emits a JSON string, so text that was read from an object comes back
            // out quoted, not as the object.
            out.value(value);
        }

        @Override
        public String read(JsonReader in) throws IOException {
            JsonElement e = JsonParser.parseReader(in);
            if (e == null || e.isJsonNull())
                return null;
            // A string primitive loses its quotes, so "abc" and 12 read as abc and 12.
            if (e.isJsonPrimitive())
                return e.getAsString();
            // Objects and arrays keep their JSON text, e.g. {"a":1}.
            return e.toString();
        }
    }
}
