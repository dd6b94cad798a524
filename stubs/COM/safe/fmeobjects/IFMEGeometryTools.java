// Stand-in for the host program's API: only the members that FeatureReader calls.
package COM.safe.fmeobjects;

public interface IFMEGeometryTools {
	IFMEPoint createPointXY(double x, double y);

	IFMEPoint createPointXYZ(double x, double y, double z);

	IFMEMultiPoint createMultiPoint();

	IFMEArc createArcByCenterPoint(IFMEPoint center, double primaryAxis, double secondaryAxis,
			double rotation, double startAngle, double sweepAngle);

	IFMEArc createArcByCenterPointSE(IFMEPoint center, double primaryAxis, double secondaryAxis,
			double rotation, double startAngle, double sweepAngle, IFMEPoint start, IFMEPoint end);

	IFMEArc createArcByBulge(IFMEPoint start, IFMEPoint end, double bulge);

	IFMEArc createArcBy3Points(IFMEPoint start, IFMEPoint middle, IFMEPoint end);

	IFMELine createLineXY(int size, double[] x, double[] y);

	IFMELine createLineXYZ(int size, double[] x, double[] y, double[] z);

	IFMEPath createPath();

	IFMEMultiCurve createMultiCurve();

	IFMEPolygon createPolygonByCurve(IFMECurve boundary);

	IFMEEllipse createEllipseByArc(IFMEArc arc);

	IFMEDonut createDonutBySimpleArea(IFMESimpleArea outer);

	IFMEDonut createDonutByCurve(IFMECurve outer);

	IFMEMultiArea createMultiArea();

	IFMEText createTextByLocation(IFMEGeometry location, String text, double x, double y);

	IFMEMultiText createMultiText();

	IFMEAggregate createAggregate();

	IFMENull createNull();
}
