/*
 * Holds the outcome of an operation: a status code plus an optional message, response text,
 * cookie, arbitrary return object and retry delay, filled in through setters or the succeeds
 * shortcut.
 */
package com.selnenia.vivabahrain.lib;

public class Result {
    public enum CODE {SUCCESS, AUTHERROR, ERROR, SESSIONEXPIRED, NODATANETWORK, NOLOCATION, MISSINGDATA, PASSWORDNOMATCH, REGISTERUSERERROR, EMAILUSED, TOOMANYREQUESTS, ECONNRESET }
    private CODE code = null;
    private String message = null;
    private String response = null;
    private String cookie = null;
    private Object ret = null;
    /**
     * Stays -1 until setRetryAfterS stores a value.
     */
    private int retryAfterS = -1;

    /**
     * Sets SUCCESS and the response together and returns this object, so the call can sit in a
     * return statement.
     */
    public Result succeeds(String response){
        this.code = CODE.SUCCESS;
        this.response = response;
        return this;
    }

    public Result(){
    }

    public Result(CODE code){
        this.code = code;
    }

    public boolean failed(){
        // A Result created without a code has a null code, so it counts as failed.
        return code != CODE.SUCCESS;
    }

    public String getMessage(){
        return message;
    }

    public CODE getCode(){
        return code;
    }

    public void setCode(CODE code){this.code = code;}

    public void setResponse(String response){
        this.response = response;
    }

    public String getResponse(){
        return response;
    }

    public void setMessage(String msg){
        this.message = msg;
    }

    public void setCookie(String authToken) {
        this.cookie = authToken;
    }

    public String getCookie(){
        return cookie;
    }

    public Object getRet() { return ret; }

    public void setRet(Object o) { this.ret = o; }

    public int getRetryAfterS() {
        return retryAfterS;
    }

    public void setRetryAfterS(int retryAfterS) {
        this.retryAfterS = retryAfterS;
    }
}
