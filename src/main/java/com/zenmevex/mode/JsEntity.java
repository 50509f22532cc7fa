/*
 * Pairs a method name with an untyped data payload.
 */
package com.zenmevex.mode;

public class JsEntity {
    public String method;
    public Object data;
}
