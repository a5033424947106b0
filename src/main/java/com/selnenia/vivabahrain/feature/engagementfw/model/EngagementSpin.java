/*
 * Holds one spin-to-win wheel built from a JSON payload. The constructor reads the wheel and win
 * texts, exactly eight prize wedges and the optional offer fields, and picks the winning wedge
 * while it reads. toJSONObject writes the same keys back, so the object can be stored and rebuilt.
 * The trigger read at construction drives isPageLoad and isExitIntent, and the remaining methods
 * give read-only access to the parsed fields.
 */
package com.selnenia.vivabahrain.feature.engagementfw.model;

import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.feature.engagementfw.spintowin.model.SpinWedge;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class defines an Engagement Spin ( Spin2Win wheel ).
 */
public class EngagementSpin extends StcObject
{
    /**
     * Each constant's value is its name in lower case, so contains and fromValue agree on the same
     * input.
     */
    public enum WinType
    {
        BAU("bau"),
        REWARDS("rewards"),
        TELCO("telco");

        private final String value;
        WinType( String value ) { this.value = value; }
        public String getValue() { return value; }

        /**
         * Matches the constant names, not the values, ignoring case, so "telco" and "TELCO" both
         * give true, while null or unknown text gives false.
         */
        public static boolean contains(String value)
        {
            WinType[] types = WinType.values();
            for (WinType type : types)
            {
                if ( type.name().equalsIgnoreCase(value) ) return true;
            }
            return false;
        }

        /**
         * Matches the lower-case values; text that matches none, including null, gives BAU rather
         * than failing.
         */
        public static WinType fromValue( String text )
        {
            WinType[] types = WinType.values();
            for (WinType type : types)
            {
                if (type.value.equalsIgnoreCase(text) ) return type;
            }
            return BAU;
        }
    }

    protected String id                = null;                    // ID
    protected String wheelId           = null;                    // Wheel ID
    protected String wheelTitle        = null;                    // Wheel's Title
    protected String wheelSubTitle     = null;                    // Wheel's Sub title
    protected String wheelCta          = null;                    // Spin Button CTA Title
    protected String msisdn            = null;                    // MSISDN
    protected String screen            = null;                    // origin screen
    protected String trigger           = null;                    // origin trigger
    protected String winTitle          = null;                    // Win title
    protected String winSubTitle       = null;                    // Win sub title
    protected String winCta            = null;                    // Win CTA
    protected String winCtaAction      = null;                    // Win CTA Action
    protected SpinWedge targetPrize    = null;                    // Result Prize
    protected ArrayList<SpinWedge> wedges = new ArrayList<>();    // List of wedges
    protected WinType winType          = WinType.BAU;             // Spin2Win Mechanics of the prize
    protected String offerPartCode     = null;                    // offer Part Code
    protected String offerTitle        = null;
    protected String offerMercName     = null;
    protected String offerImage        = null;
    protected String offerTooltip      = null;

    /**
     * Class Constructor.
     */
    public EngagementSpin()
    {
        super();
    }

    /**
     * Class Constructor.
     * @param jsonObject - Json Object.
     */
    public EngagementSpin( JSONObject jsonObject ) throws Exception
    {
        // read spin json data
        id            = readString( jsonObject, "id", true );
        wheelId       = readString( jsonObject, "wheelid", true );
        // The current profile's username is passed as the fallback MSISDN, and it is looked up on
        // every construction.
        msisdn        = readString( jsonObject, "msisdn", DataAccess.getInstance().getCurrentProfile().getUsername(), false );
        // Screen and trigger are stored in lower case, and toJSONObject writes them back in that
        // form.
        screen        = readString( jsonObject, "screen", true ).toLowerCase();
        trigger       = readString( jsonObject, "trigger", true ).toLowerCase();
        wheelTitle    = readString( jsonObject, "wheel_title", false );
        wheelSubTitle = readString( jsonObject, "wheel_subtitle", false );
        wheelCta      = readString( jsonObject, "wheel_cta", false );
        winTitle      = readString( jsonObject, "win_title", false );
        winSubTitle   = readString( jsonObject, "win_subtitle", false );
        winCta        = readString( jsonObject, "win_cta", false );
        winCtaAction  = readString( jsonObject, "win_cta_action", false );

        // read prizes data
        JSONArray jsonArray = jsonObject.optJSONArray("prizes" );
        // optJSONArray also returns null when "prizes" is present but is not an array, so both
        // cases end construction here.
        if ( jsonArray == null ) throw new Exception( "no prizes available!" );

        // create the wedges for the wheel
        for ( int i = 0, n = 8; i < n; i++ )
        {
            // The wheel always gets eight wedges: getJSONObject throws if there are fewer than
            // eight entries or an entry is not an object, and entries past the eighth are ignored.
            // Indexes run 1 to 8 by array position.
            SpinWedge sw = SpinWedge.fromJSONObject( (i+1), jsonArray.getJSONObject(i) );
            // The first wedge is the default win, and any later wedge with probability exactly 100
            // replaces it, so the last such wedge wins. Example: probabilities 0,20,100,0,0,0,0,0
            // make wedge index 3 the target.
            wedges.add( sw );

            // save the target prize object ( The win )
            if ( i == 0 || sw.getProbability() == 100 ) targetPrize = sw;
        }

        // The default "BAU" is lowered to "bau". Example: "Rewards" becomes "rewards", contains
        // matches REWARDS by name, and fromValue returns REWARDS. Unknown text such as "promo"
        // fails contains, so winType keeps BAU.
        String winTypeValue = readString( jsonObject, "win_type", "BAU", false ).toLowerCase();
        if ( WinType.contains( winTypeValue ) ) winType = WinType.fromValue( winTypeValue );
        offerPartCode = readString( jsonObject, "offer_partcode", false );
        offerTitle    = readString( jsonObject, "offer_title", false );
        offerMercName = readString( jsonObject, "offer_merc_name", false );
        offerImage    = readString( jsonObject, "offer_image", false );
        offerTooltip  = readString( jsonObject, "offer_tooltip", false );
    }

    /**
     * Creates the json object from the spin data.
     * @throws Exception
     */
    public JSONObject toJSONObject() throws Exception
    {
        // org.json drops keys whose value is null, so unset optional fields are left out of the
        // result.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put( "id", id );
        jsonObject.put( "wheelid", wheelId );
        jsonObject.put( "msisdn", msisdn );
        jsonObject.put( "screen", screen );
        jsonObject.put( "trigger", trigger );
        jsonObject.put( "wheel_title", wheelTitle );
        jsonObject.put( "wheel_subtitle", wheelSubTitle );
        jsonObject.put( "wheel_cta", wheelCta );
        jsonObject.put( "win_title", winTitle );
        jsonObject.put( "win_subtitle", winSubTitle );
        jsonObject.put( "win_cta", winCta );
        jsonObject.put( "win_cta_action", winCtaAction );

        // add wedges data information
        JSONArray jsonArray = new JSONArray();
        // Each wedge writes its own index, but reading it back rebuilds indexes from array
        // position, so the list order is what must be kept.
        for ( SpinWedge wt : wedges ) jsonArray.put( wt.toJSONObject() );
        jsonObject.put( "prizes", jsonArray );
        jsonObject.put( "win_type", winType.getValue() );
        jsonObject.put( "offer_partcode", offerPartCode );
        jsonObject.put( "offer_title", offerTitle );
        jsonObject.put( "offer_merc_name", offerMercName );
        jsonObject.put( "offer_image", offerImage );
        jsonObject.put( "offer_tooltip", offerTooltip );
        return jsonObject;
    }

    public boolean isPageLoad()
    {
        // Compared with the matching EngagementData.Trigger value, ignoring case.
        return ( trigger.equalsIgnoreCase( EngagementData.Trigger.PAGE_LOAD.getValue() ) );
    }

    public boolean isExitIntent()
    {
        return ( trigger.equalsIgnoreCase( EngagementData.Trigger.EXIT_INTENT.getValue() ) );
    }

    public String getMsisdn()
    {
        return msisdn;
    }

    public String getScreen()
    {
        return screen;
    }

    public String getTrigger()
    {
        return trigger;
    }

    public String getId()
    {
        return id;
    }

    public String getWheelId()
    {
        return wheelId;
    }

    public ArrayList<SpinWedge> getWedges()
    {
        // Returns the live list, so a caller's changes alter this spin and what toJSONObject
        // writes.
        return wedges;
    }

    public String getWinCta()
    {
        return winCta;
    }

    public String getWinCtaAction()
    {
        return winCtaAction;
    }

    public String getWinSubTitle()
    {
        return winSubTitle;
    }

    public String getWinTitle()
    {
        return winTitle;
    }

    public String getWheelCta()
    {
        return wheelCta;
    }

    public String getWheelSubTitle()
    {
        return wheelSubTitle;
    }

    public String getWheelTitle()
    {
        return wheelTitle;
    }

    /**
     *
     * @return The target prize from the wheel.
     */
    public SpinWedge getTargetPrize()
    {
        // This is null only for a spin made with the no-argument constructor, because the JSON
        // constructor always sets it.
        return targetPrize;
    }

    public WinType getWinType()
    {
        return winType;
    }

    public String getOfferPartCode()
    {
        return offerPartCode;
    }

    public String getOfferImage()
    {
        return offerImage;
    }

    public boolean hasOfferImage()
    {
        return ( offerImage != null && !offerImage.isEmpty() );
    }

    public String getOfferMercName()
    {
        return offerMercName;
    }

    public String getOfferTitle()
    {
        return offerTitle;
    }

    public String getOfferTooltip()
    {
        return offerTooltip;
    }

    public boolean isAppearAlways()
    {
        // Always false, whatever the parsed data.
        return false;
    }
}
