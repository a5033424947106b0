/*
 * Holds a settable token string and an entities array that is exposed only through its getter.
 */
package com.daldario.cloud.integration.bot.models;

@Deprecated
public class NRToken {

    private String token;
    private String[] entities;

    public String getToken() {
        return token;
    }

    public String[] getEntities() {
        return entities;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
