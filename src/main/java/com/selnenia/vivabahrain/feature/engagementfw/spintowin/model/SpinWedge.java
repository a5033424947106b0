package com.selnenia.vivabahrain.feature.engagementfw.spintowin.model;

import com.selnenia.vivabahrain.data.StcObject;

import org.json.JSONObject;

/**
 * This class represents a spin wheel wedge/part.
 */
public class SpinWedge
{
    private int    index       = 0;
    private String title       = null;
    private int    probability = 0;

    public SpinWedge() {}

    public SpinWedge( int index, String title, int probability )
    {
        this.index = index;
        this.title = title;
        this.probability = probability;
    }

    /**
     * Creates the wedge object from json object.
     * {"name": "thankyou", "probability": "0" }
     * @param wedgeIndex
     * @param jData
     */
    public static SpinWedge fromJSONObject( int wedgeIndex, JSONObject jData ) throws Exception
    {
        // The index comes from the caller, not from the JSON, so the same data can sit at any
        // wheel position.
        SpinWedge result = new SpinWedge();
        result.index = wedgeIndex;
        // "name" is read as required, while "probability" is optional.
        result.title = StcObject.readString( jData, "name", true );
        // A missing probability defaults to 0. Only a value of exactly 100 makes a wedge the
        // spin's target.
        result.probability = StcObject.readInteger( jData, "probability", 0, false );
        return result;
    }

    /**
     * Creates the json object from the wedge object.
     */
    public JSONObject toJSONObject() throws Exception
    {
        JSONObject jObj = new JSONObject();
        jObj.put( "index", index );
        jObj.put( "name", title );
        jObj.put( "title", title );
        jObj.put( "probability", probability );
        return jObj;
    }

    /**
     * The Spin wedge title.
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * The Probability of choosing this wedge.
     */
    public int getProbability()
    {
        return probability;
    }

    /**
     * The index of the wedge in the wheel.
     */
    public int getIndex()
    {
        return index;
    }
}
