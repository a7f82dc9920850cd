package app.lake.navigator.shared.common;

import app.lake.navigator.shared.depth.model.DepthMeasurement;

import java.util.ArrayList;
import java.util.Date;

/**
 * One harbour as the server sends it. Texts that the server does not know stay null.
 */
public class HarbourData
{
    public short id;
    public String name, city;
    public String alertMessage, guestInfo, prices, contact, environment, approach, character, phone, website;
    // gas price in euro cents per litre, null when the harbour has no gas station
    public Short gasStation;
    public double latitude, longitude;
    public ArrayList<String> facilities = new ArrayList<>();
    public ArrayList<DepthMeasurement> waterDepths = new ArrayList<>();
    // when the data was last loaded from the server
    public Date lastUpdated;

    public HarbourData(short id, String name, String city)
    {
        this.id = id;
        this.name = name;
        this.city = city;
    }
}
