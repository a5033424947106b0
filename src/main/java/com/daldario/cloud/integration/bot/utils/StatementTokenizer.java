/*
 * Swaps every run of four or more digits for a seven-digit token, and swaps tokens back. The token
 * map belongs to the instance: encode adds entries and reuses them for repeated runs, so decode
 * must run on the same instance to reverse them.
 */
package com.daldario.cloud.integration.bot.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Deprecated
public class StatementTokenizer {

    private Map<String, String> tokensMap = new HashMap<>();

    /**
     * The first token falls between 1000000 and 1099999, and each new token takes the next value.
     */
    private int currentToken = (int) (Math.random() * 100000) + 1000000;

    private Pattern pattern = Pattern.compile("[0-9]{4,}");


    public String encode(String asked) {

        Matcher matcher = pattern.matcher(asked);

        String matched;
        StringBuffer result = new StringBuffer();

        while (matcher.find()) {
            matched = matcher.group();
            // Each match is replaced at its own position while the result is built from the
            // original string.
            matcher.appendReplacement(result, Matcher.quoteReplacement(getEncodedToken(matched)));
        }
        matcher.appendTail(result);
        return result.toString();
    }


    public String decode(String texted) {

        if (texted == null) return "";

        Matcher matcher = pattern.matcher(texted);

        String matched;
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            matched = matcher.group();
            matcher.appendReplacement(result, Matcher.quoteReplacement(getDecodedToken(matched)));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Searches linearly for the run that was given this token. A value that no run maps to is
     * returned unchanged.
     */
    private String getDecodedToken(String token) {

        for (HashMap.Entry<String, String> entry : tokensMap.entrySet()) {
            if (entry.getValue().equals(token)) {
                token = entry.getKey();
                break;
            }
        }

        return token;
    }

    private String getEncodedToken(String token) {
        if (tokensMap.containsKey(token)) {
            return tokensMap.get(token);
        }
        //make sure there is no collision
        try{
            long valToken = Long.parseLong(token);
            // For example, with the counter at 1050000 the run 1050000 gets token 1050001 and the
            // counter moves on to 1050002. Runs too long for a long skip this check through the
            // catch but still get a token.
            if (valToken==currentToken){
                currentToken++;
            }
        }catch (NumberFormatException e){}
        String strToken = String.valueOf(currentToken++);
        tokensMap.put(token, strToken);
        return strToken;
    }


}
