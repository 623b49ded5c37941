/* Stand-in for the host map program, which loads this plug-in and can't be had here. */
package mil.bravinix.nrlssc.dmap.gidbinterface;

import java.io.Serializable;

/** A point feature at a longitude and latitude. */
public class VectorFeature implements Serializable {

    private final double longitude;
    private final double latitude;

    public VectorFeature(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }
}
