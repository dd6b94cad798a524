// Stand-in for the host program: geometry tools that build the stand-in's geometries.
package host;

import COM.safe.fmeobjects.IFMEAggregate;
import COM.safe.fmeobjects.IFMEArc;
import COM.safe.fmeobjects.IFMEArea;
import COM.safe.fmeobjects.IFMECurve;
import COM.safe.fmeobjects.IFMEDonut;
import COM.safe.fmeobjects.IFMEEllipse;
import COM.safe.fmeobjects.IFMEGeometry;
import COM.safe.fmeobjects.IFMEGeometryTools;
import COM.safe.fmeobjects.IFMELine;
import COM.safe.fmeobjects.IFMEMultiArea;
import COM.safe.fmeobjects.IFMEMultiCurve;
import COM.safe.fmeobjects.IFMEMultiPoint;
import COM.safe.fmeobjects.IFMEMultiText;
import COM.safe.fmeobjects.IFMENull;
import COM.safe.fmeobjects.IFMEPath;
import COM.safe.fmeobjects.IFMEPoint;
import COM.safe.fmeobjects.IFMEPolygon;
import COM.safe.fmeobjects.IFMESimpleArea;
import COM.safe.fmeobjects.IFMEText;

final class GeometryTools implements IFMEGeometryTools {

	public IFMEPoint createPointXY(double x, double y) {
		return new Point(x, y);
	}

	public IFMEPoint createPointXYZ(double x, double y, double z) {
		return new Point(x, y, z);
	}

	public IFMEMultiPoint createMultiPoint() {
		return new MultiPoint();
	}

	public IFMEArc createArcByCenterPoint(IFMEPoint center, double primaryAxis,
			double secondaryAxis, double rotation, double startAngle, double sweepAngle) {
		return new Arc(center, primaryAxis, secondaryAxis, rotation, startAngle, sweepAngle);
	}

	public IFMEArc createArcByCenterPointSE(IFMEPoint center, double primaryAxis,
			double secondaryAxis, double rotation, double startAngle, double sweepAngle,
			IFMEPoint start, IFMEPoint end) {
		return new Arc(center, primaryAxis, secondaryAxis, rotation, startAngle, sweepAngle,
				start, end);
	}

	public IFMEArc createArcByBulge(IFMEPoint start, IFMEPoint end, double bulge) {
		return new Arc(start, end, bulge);
	}

	public IFMEArc createArcBy3Points(IFMEPoint start, IFMEPoint middle, IFMEPoint end) {
		return new Arc(start, middle, end);
	}

	public IFMELine createLineXY(int size, double[] x, double[] y) {
		return createLineXYZ(size, x, y, null);
	}

	public IFMELine createLineXYZ(int size, double[] x, double[] y, double[] z) {
		Line line = new Line();
		for (int i = 0; i < size; i++) {
			line.add("(" + x[i] + " " + y[i] + (z == null ? "" : " " + z[i]) + ")");
		}
		return line;
	}

	public IFMEPath createPath() {
		return new Path();
	}

	public IFMEMultiCurve createMultiCurve() {
		return new MultiCurve();
	}

	public IFMEPolygon createPolygonByCurve(IFMECurve boundary) {
		return new Polygon(boundary);
	}

	public IFMEEllipse createEllipseByArc(IFMEArc arc) {
		return new Ellipse(arc);
	}

	public IFMEDonut createDonutBySimpleArea(IFMESimpleArea outer) {
		return new Donut(outer);
	}

	public IFMEDonut createDonutByCurve(IFMECurve outer) {
		return new Donut(outer);
	}

	public IFMEMultiArea createMultiArea() {
		return new MultiArea();
	}

	/**
	 * Wraps the text in double quotes so it prints as "Spring Field", unlike FME's text geometry,
	 * which keeps the string as given.
	 */
	public IFMEText createTextByLocation(IFMEGeometry location, String text, double x, double y) {
		return new Text(location, "\"" + text + "\"", x, y);
	}

	public IFMEMultiText createMultiText() {
		return new MultiText();
	}

	public IFMEAggregate createAggregate() {
		return new Aggregate();
	}

	public IFMENull createNull() {
		return new Null();
	}

	private static final class Point extends Geometry implements IFMEPoint {
		Point(Object... coords) {
			super("point", coords);
		}
	}

	private static final class MultiPoint extends Geometry implements IFMEMultiPoint {
		MultiPoint() {
			super("multipoint");
		}

		public void appendPart(IFMEPoint point) {
			add(point);
		}
	}

	private static final class Arc extends Geometry implements IFMEArc {
		Arc(Object... values) {
			super("arc", values);
		}
	}

	private static final class Line extends Geometry implements IFMELine {
		Line() {
			super("line");
		}
	}

	private static final class Path extends Geometry implements IFMEPath {
		Path() {
			super("path");
		}

		public void appendCurve(IFMECurve curve) {
			add(curve);
		}
	}

	private static final class MultiCurve extends Geometry implements IFMEMultiCurve {
		MultiCurve() {
			super("multicurve");
		}

		public void appendPart(IFMECurve curve) {
			add(curve);
		}
	}

	private static final class Polygon extends Geometry implements IFMEPolygon {
		Polygon(IFMECurve boundary) {
			super("polygon", boundary);
		}
	}

	private static final class Ellipse extends Geometry implements IFMEEllipse {
		Ellipse(IFMEArc arc) {
			super("ellipse", arc);
		}
	}

	private static final class Donut extends Geometry implements IFMEDonut {
		Donut(IFMEGeometry outer) {
			super("donut", outer);
		}

		public void addInnerBoundarySimpleArea(IFMESimpleArea area) {
			add(area);
		}

		public void addInnerBoundaryCurve(IFMECurve curve) {
			add(curve);
		}
	}

	private static final class MultiArea extends Geometry implements IFMEMultiArea {
		MultiArea() {
			super("multiarea");
		}

		public void appendPart(IFMEArea area) {
			add(area);
		}
	}

	private static final class Text extends Geometry implements IFMEText {
		Text(Object... values) {
			super("text", values);
		}
	}

	private static final class MultiText extends Geometry implements IFMEMultiText {
		MultiText() {
			super("multitext");
		}

		public void appendPart(IFMEText text) {
			add(text);
		}
	}

	private static final class Aggregate extends Geometry implements IFMEAggregate {
		Aggregate() {
			super("aggregate");
		}

		public void appendPart(IFMEGeometry part) {
			add(part);
		}
	}

	private static final class Null extends Geometry implements IFMENull {
		Null() {
			super("null");
		}
	}
}
