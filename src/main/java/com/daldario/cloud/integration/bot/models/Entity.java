/*
 * Holds one recognised value. Name, value and type go to Property, and this class adds confidence,
 * lifecycle and statement id strings, each a plain mutable field with a getter and setter.
 */
package com.daldario.cloud.integration.bot.models;

@Deprecated
public class Entity extends Property {

    public static String TOPIC = "topic";
    public static String NUMBER = "number";
    public static String DATE = "date";
    public static String DURATION = "duration";
    public static String TEXT = "text";
    public static String PERSISTENT = "persistent";
    public static String STATEMENT = "statement";

    private String confidence;
    private String lifecycle;
    private String statementId;

    /**
     * Lifecycle comes first and confidence last in the parameter order. statementId is not taken
     * here and stays null until setStatementId is called.
     */
    public Entity(String lifecycle, String name, String value, String type, String confidence) {
        super(name, value, type);

        this.lifecycle = lifecycle;
        this.confidence = confidence;
    }

    public String getConfidence() {
        return confidence;
    }

    public void setConfidence(String confidence) {
        this.confidence = confidence;
    }

    public String getStatementId() {
        return statementId;
    }

    public void setStatementId(String statementId) {
        this.statementId = statementId;
    }

    public String getLifecycle() {
        return lifecycle;
    }

    public void setLifecycle(String lifecycle) {
        this.lifecycle = lifecycle;
    }
}
