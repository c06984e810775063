/*
 * A mutable point with public x, y and z doubles; the two-argument constructor sets x and y and
 * zeroes z, and the empty one leaves all three at 0.0.
 */
package app.draw;

public final class Vector3 {

	public double x;
	public double y;
	public double z;
    private static SystemUtil sysUtil = new SystemUtil();
    private static AppConfig logger;

    static {
		logger = ImageViewer.config;
    }

    public Vector3() {
	}

    public Vector3(final double x,double y) {
        setCoordinates(x,y,0);
    }

    private void setCoordinates(final double x,final double y,final double z) {
    	this.x = x;
        this.y = y;
        this.z = z;
    }

}
