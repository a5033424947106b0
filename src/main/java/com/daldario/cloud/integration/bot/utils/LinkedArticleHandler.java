/*
 * Rewrites article HTML in two ways. An anchor whose href is the javascript void marker and that
 * carries a numeric id attribute gets a link built from that id, and a YouTube iframe becomes a
 * linked thumbnail image. An XmlPullParser reads a normalised copy only to find these elements,
 * and every edit is made by string search on the caller's text, which is returned. The static
 * videoUri carries an iframe's source from its start tag to its end tag and is shared by all
 * calls.
 */
package com.daldario.cloud.integration.bot.utils;

import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A kludge to handle legacy and partialy defective links to articles
 * Javascript in a href = "linked article id" and excessive <iframe> tag removal
 */
@Deprecated
public class LinkedArticleHandler {

    /**
     * This is the exact href value that marks an anchor for rewriting, and the comparison is
     * case-sensitive.
     */
    private static String JavascriptTag = "javascript:void(0)";

    public static final String LinkedArticle = "nanoreplinkid";

    /**
     * Both escaped and raw iframe markers are searched for, because the text being edited is never
     * entity-decoded.
     */
    private static final String IFRAME_GT = "/iframe&gt;";

    private static final String S_IFRAME = "<iframe";

    private static final String IFRAME_E = "/iframe>";

    private static final String LT_IFRAME = "&lt;iframe";

    private static Uri videoUri;

    /**
     * @param text An html text to fix links to nested articles
     * @return An html with correct links to nested articles
     */
    public static String updateLinkedArticles(String text) {

        String htmlString = String.copyValueOf(text.toCharArray());
        // Decoding escaped brackets lets escaped iframe markup parse as real elements.
        htmlString = htmlString.replace("&lt;", "<");
        htmlString = htmlString.replace("&gt;", ">");

        // Text that does not start with a tag is wrapped in a paragraph, so the parser meets an
        // element before any plain text.
        if (!htmlString.startsWith("<")) {
            htmlString = "<p>" + htmlString + "</p>";
        }

        // Removed because &nbsp; is not a predefined XML entity and would stop the parse.
        htmlString = htmlString.replace("&nbsp;", "");

        try {
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            StringReader stringReader = new StringReader(htmlString);
            xmlPullParser.setInput(stringReader);
            int eventType = xmlPullParser.getEventType();

            // The parsed copy is only read; all replacements are applied to the original text
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {

                    case XmlPullParser.START_TAG:
                        if (xmlPullParser.getName().equalsIgnoreCase("a") && xmlPullParser.getAttributeCount() > 1) {
                            String hrefAttribute = xmlPullParser.getAttributeValue(null, "href");

                            String id = getAttrIgnoreCase(xmlPullParser, LinkedArticle);
                            // For example, href="javascript:void(0)" with an id of 123 passes,
                            // while an id of 12 or 12a is left alone.
                            if (
                                    hrefAttribute != null
                                            && id != null
                                            && hrefAttribute.equals(JavascriptTag)
                                            && id.matches("[0-9]+")
                                            && id.length() > 2) {

                                text = text.replaceFirst(Pattern.quote("\"" + hrefAttribute + "\""), "nanoreplinkid://" + id);
                            }
                        }
                        if (xmlPullParser.getName().equalsIgnoreCase("iframe")) {

                            xmlPullParser.getColumnNumber();
                            String src = getAttrIgnoreCase(xmlPullParser, "src");
                            // Resetting first means an iframe without a src cannot reuse the
                            // previous frame's URI.
                            videoUri = null;
                            if (src != null) {
                                try {
                                    videoUri = Uri.parse(src);
                                } catch (NullPointerException e) {
                                    Log.d("", "");
                                }
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:

                        if (xmlPullParser.getName().equalsIgnoreCase("iframe")) {
                            if (videoUri != null && "www.youtube.com".equals(videoUri.getHost())) {
                                // The thumbnail path uses the source's last path segment as the
                                // video id, so a source path ending in embed/abc gives
                                // vi/abc/0.jpg.
                                String replacement = "<a href=" + videoUri.toString() + "><img src=\"http://img.youtube.com/vi/" + videoUri.getLastPathSegment() + "/0.jpg" + "\"" + "/></a>" + "<p></p>";
                                // The first raw iframe start is preferred, and the escaped form is
                                // tried only when no raw one is left.
                                int uncloseStartPos = text.indexOf(S_IFRAME);
                                if (uncloseStartPos == -1) {
                                    uncloseStartPos = text.indexOf(LT_IFRAME);
                                }
                                int unclosedEndPos = text.indexOf(IFRAME_E);
                                if (unclosedEndPos == -1) {
                                    unclosedEndPos = text.indexOf(IFRAME_GT);
                                    if (unclosedEndPos != -1) {
                                        // 11 is the length of "/iframe&gt;" and 8 of "/iframe>",
                                        // so the end lands just past the closing marker.
                                        unclosedEndPos = unclosedEndPos + 11;
                                    }
                                } else {
                                    unclosedEndPos = unclosedEndPos + 8;
                                }

                                // Both markers must be found. The span from the start through the
                                // end marker is then replaced wherever that exact markup appears
                                // in text.
                                if (uncloseStartPos > -1 && unclosedEndPos > -1) {
                                    String tagText = text.substring(uncloseStartPos, unclosedEndPos);
                                    text = text.replace(tagText, replacement);
                                }
                            }
                        }


                        break;
                }
                eventType = xmlPullParser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            // Edits made before the parse error are kept in the returned text.
            e.printStackTrace();
        }

        return text;

    }

    /**
     * Returns the first attribute whose name matches ignoring case, or null; the href lookup above
     * is case-sensitive.
     */
    private static String getAttrIgnoreCase(XmlPullParser xml, String nameR) {

        for (int i = 0; i < xml.getAttributeCount(); i++) {
            String name = xml.getAttributeName(i);
            if (name.equalsIgnoreCase(nameR)) return xml.getAttributeValue(i);
        }

        return null;
    }

}
