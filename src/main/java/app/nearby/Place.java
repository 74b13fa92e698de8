/*
 * Holds one place as final public fields: id, name, type, latitude and longitude.
 */
package app.nearby;

public final class Place {
    public final String id, name, type;
    public final double lat, lon;
    public Place(String id, String name, String type, double lat, double lon) {
        this.id = id; this.name = name; this.type = type; this.lat = lat; this.lon = lon;
    }
}
