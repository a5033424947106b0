/*
 * Describes one selectable option, classified by a type string and a kind string from the
 * annotated constant sets. A channel-kind option carries an NRChannel, either given to the
 * constructor or deserialized from the postback on first use and then cached. getText and
 * isEnabled both go through that lookup, so an option with empty text shows the channel's text.
 * internalData is shared state: getState returns it for feedback options, getPostbackKind fills it
 * from the postback while it is null, and getData picks between the two by key.
 */
package com.daldario.cloud.integration.bot.models;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

@Deprecated
public class QuickOption extends ChannelsBase {

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({OptionType.TypeUrl, OptionType.TypePhoneNumber, OptionType.TypePostback, OptionType.TypeWelcome,
            OptionType.TypeFeedback})
    public @interface OptionType {
        String TypeUrl = "url";
        String TypePhoneNumber = "clickToCall";
        String TypePostback = "postback";
        String TypeWelcome = "welcome";
        String TypeFeedback = "feedback_state";
    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({OptionKind.KindChannel, OptionKind.KindInlineChoice, OptionKind.KindFeedback,
            OptionKind.KindQuickOption, OptionKind.KindPersistent, OptionKind.None})
    public @interface OptionKind {
        String KindChannel = "channel";
        String KindInlineChoice = "inlineChoice";
        String KindFeedback = "feedback";
        String KindQuickOption = "other";
        String KindPersistent = "other";
        String None = "none";
    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({DataKey.State, DataKey.PostbackKind})
    public @interface DataKey {
        String State = "state";
        String PostbackKind = "postback";
    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({StateKind.StateFeedback})
    public @interface StateKind {
        String StateFeedback = "feedback";
    }

    /**
     * Starts empty, so getText falls back to the channel's text unless a non-empty text is set.
     */
    private String text = "";

    /**
     * can be {@link OptionType}
     */
    private String type;
    /**
     * can be {@link OptionKind}
     */
    private String kind;
    private String postback;
    private String url;
    private String phoneNumber;
    private String payload;
    private String quickReplyType;

    private NRChannel nrChannel;

    /**
     * Holds the feedback state for feedback-type options, or the cached postback kind once
     * getPostbackKind has computed it.
     */
    private String internalData;

    public QuickOption() {
    }

    public QuickOption(String text, String type, String kind) {
        this(text, type, kind, null);
    }

    public QuickOption(String text, String type, String kind, String internalData) {
        this.text = text;
        this.type = type;
        this.kind = kind;
        this.internalData = internalData;

    }

    /**
     * Only channel-kind options can be disabled, and only by an explicit map entry for their
     * channel type. With a map of {3=false}, a channel of type 3 is disabled, type 5 is enabled
     * because it is absent, and type 0 is always enabled.
     */
    @Override
    public boolean isEnabled(Map<Integer, Boolean> map) {
        if (getKind().equals(OptionKind.KindChannel)) {
            NRChannel channel = getNRchannel();
            // A channel that cannot be resolved counts as enabled, like an unknown type.
            if (channel == null) return true;
            int ct = channel.getChannelType();
            if (ct == 0) return true;
            if (!map.containsKey(ct)) return true;
            return map.get(ct);

        } else return true;
    }

    /**
     * Keys outside DataKey give null.
     */
    public String getData(@DataKey String key) {
        switch (key) {
            case DataKey.State:
                return getState();

            case DataKey.PostbackKind:
                return getPostbackKind();

            default:
                return null;
        }
    }


    /**
     * Text stays empty and postback stays null here, so getText reads the channel's text and
     * getNRchannel returns this channel without deserializing.
     */
    public QuickOption(NRChannel channel, @OptionType String type) {
        kind = OptionKind.KindChannel;
        nrChannel = channel;
        this.type = type;
    }


    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getQuickReplyType() {
        return quickReplyType;
    }

    public void setQuickReplyType(String quickReplyType) {
        this.quickReplyType = quickReplyType;
    }

    /**
     * A value already in internalData, set by a constructor or an earlier call, is returned
     * without recomputing. A null postback gives null and leaves internalData unchanged.
     */
    private String getPostbackKind() {
        if (this.postback == null) {
            return null;
        }
        if (internalData == null) {
            internalData = PostbackKt.postbackKind(postback);
        }
        return internalData;
    }

    private String getState() {
        if (!type.equals(OptionType.TypeFeedback)) return null;
        return internalData;
    }

    /**
     * A failed deserialization is logged and gives null while nrChannel stays null, so the next
     * call tries again. Options of other kinds never resolve a channel.
     */
    public NRChannel getNRchannel() {
        if (getKind() != null && getKind().equals(OptionKind.KindChannel)) {
            try {
                if (nrChannel == null) {
                    nrChannel = Channels.deserialize(getPostback());
                }
                return nrChannel;
            } catch (Exception e) {
                Log.d("channelCastExeption", String.valueOf(e.getMessage()));
                return null;
            }
        } else {
            return null;
        }
    }

    public String getPostback() {
        return postback;
    }

    public void setPostback(String postback) {
        this.postback = postback;
    }

    @Override
    public String getText() {
        if (TextUtils.isEmpty(this.text)) {
            NRChannel channel = getNRchannel();
            if (channel != null) {
                return channel.getText();
            }
        }
        return text;
    }

    public String getType() {
        return type;
    }

    @OptionKind
    public String getKind() {
        return kind;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getArticleId() {
        return PostbackKt.getArticleId(postback);
    }
}
