package com.solvador.map.util.json;

/**
 * Envelope of a server answer, read with fastjson: the success flag, and "data" kept as its raw
 * JSON text for a second parse into the expected type.
 */
public class NetResult {

    private boolean result;
    private String data;

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
