package name.peldeno.extrawidgets;

/**
 * A point with double coordinates. The fields are public and may be changed in place.
 */
public class DoublePoint {
	public double x;
	public double y;

	public DoublePoint(double x, double y) {
		this.x= x;
		this.y= y;
	}
}
