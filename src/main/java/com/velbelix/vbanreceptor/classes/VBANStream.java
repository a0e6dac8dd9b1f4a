/*
 * Holds one VBAN stream's description (name, IP, sampling rate, channel count, bit format and a
 * format label) and converts it to and from JSON text. Identity is the name and IP pair. equals
 * and hashCode use only those two fields, and updateStreamInfo refreshes the other fields without
 * touching them, so an updated entry keeps its place in hash-based collections.
 */
package com.velbelix.vbanreceptor.classes;

import org.json.JSONException;
import org.json.JSONObject;

public class VBANStream {

    /**
     * Position of the stream. The default constructor leaves it at 0.
     */
    private int _index;
    private String _streamName;
    private String _streamIp;
    private int _streamSamplingRate;
    private int _streamNbChannel;
    private int _streamFormatBit;
    private String _stringStreamFormat;


    public VBANStream() {
        // Placeholder values for an unselected entry. Name and IP must be non-null because equals
        // and hashCode call methods on them.
        this._streamName = "Select stream";
        this._streamIp = "Select stream";
        this._streamSamplingRate = 0;
        this._streamNbChannel = 0;
        this._streamFormatBit = 0;
        this._stringStreamFormat = "";
    }

    public VBANStream(JSONObject jsonObject) throws NumberFormatException, JSONException {


        try {
            // Each numeric field is read as a string and then parsed. A missing key raises
            // JSONException, and text that is not an integer, such as "44.1k", raises
            // NumberFormatException. Either is logged and rethrown, so no object is built.
            this._index = Integer.parseInt(jsonObject.getString("index"));
            this._streamName = jsonObject.getString("streamName");
            this._streamIp = jsonObject.getString("streamIp");
            this._streamSamplingRate = Integer.parseInt(jsonObject.getString("samplingRate"));
            this._streamNbChannel = Integer.parseInt(jsonObject.getString("streamNbChannel"));
            this._streamFormatBit = Integer.parseInt(jsonObject.getString("streamFormatBit"));
            this._stringStreamFormat = jsonObject.getString("stringFormat");
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public void setIndex(int index) {
        this._index = index;
    }

    public int getIndex() {
        return this._index;
    }

    public void setStreamName(String streamName) {
        this._streamName = streamName;
    }

    public String getStreamName() {
        return this._streamName;
    }

    public void setStreamIp(String streamIp) {
        this._streamIp = streamIp;
    }

    public String getStreamIp() {
        return this._streamIp;
    }

    public void setStreamSamplingRate(int streamSamplingRate) {
        this._streamSamplingRate = streamSamplingRate;
    }

    public int getStreamSamplingRate() {
        return this._streamSamplingRate;
    }

    public void setStreamNbChannel(int streamNbChannel) {
        this._streamNbChannel = streamNbChannel;
    }

    public int getStreamNbChannel() {
        return this._streamNbChannel;
    }

    public void setStreamFormatBit(int _streamFormatBit) {
        this._streamFormatBit = _streamFormatBit;
    }

    public int getStreamFormatBit() {
        return this._streamFormatBit;
    }

    public void setStringFormat(String _stringFormat) {
        this._stringStreamFormat = _stringFormat;
    }

    public String getStringFormat() {
        return this._stringStreamFormat;
    }


    public void updateStreamInfo(VBANStream vbanStream) {
        // Copies everything except name and IP. For example, a stream seen again at 48000 Hz keeps
        // its identity while its details change.
        this._index = vbanStream._index;
        this._streamSamplingRate = vbanStream._streamSamplingRate;
        this._streamNbChannel = vbanStream._streamNbChannel;
        this._streamFormatBit = vbanStream._streamFormatBit;
        this._stringStreamFormat = vbanStream._stringStreamFormat;
    }

    public String getJsonString() {
        JSONObject jsonObj = new JSONObject();
        try {
            // Writes the same keys the JSON constructor reads, with the numbers stored as JSON
            // numbers.
            jsonObj.put("index", _index);
            jsonObj.put("streamName", _streamName);
            jsonObj.put("streamIp", _streamIp);
            jsonObj.put("samplingRate", _streamSamplingRate);
            jsonObj.put("streamNbChannel", _streamNbChannel);
            jsonObj.put("streamFormatBit", _streamFormatBit);
            jsonObj.put("stringFormat", _stringStreamFormat);
        } catch (JSONException e) {
            // On failure only the trace is printed, and whatever keys were already added are still
            // returned.
            e.printStackTrace();
        }

        return jsonObj.toString();
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj)
        {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        VBANStream that = (VBANStream) obj;
        // Two entries with the same name and IP are equal even when their rate or channel count
        // differ.
        return this._streamName.equals(that.getStreamName()) && this._streamIp.equals(that.getStreamIp());
    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals, so equal objects get equal hashes. For example,
        // a name hash of 2 and an IP hash of 5 give 31*2+5 = 67.
        return 31 * this._streamName.hashCode() + this._streamIp.hashCode();
    }
}
