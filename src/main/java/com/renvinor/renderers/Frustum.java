package com.renvinor.renderers;

/**
 * The view volume of one camera state, as six planes in map (world) coordinates. Planes are
 * normalized, so a plane's value at a point is its distance from the plane, positive inside.
 */
public class Frustum {
	/**
	 * Six planes (left, right, bottom, top, near, far), four coefficients each: a, b, c, d with
	 * a*x + b*y + c*z + d >= 0 inside.
	 */
	private final double[] planes = new double[24];

	/**
	 * Builds the planes from the projection matrix and the world modelview matrix (both
	 * column-major, as loaded into GL). The product is taken in double, so map coordinates keep
	 * their precision.
	 */
	public Frustum(float[] projectionMatrix, double[] modelviewMatrix) {
		double[] m = new double[16];
		for (int col = 0; col < 4; col++) {
			for (int row = 0; row < 4; row++) {
				double s = 0;
				for (int k = 0; k < 4; k++) {
					s += projectionMatrix[k * 4 + row] * modelviewMatrix[col * 4 + k];
				}
				m[col * 4 + row] = s;
			}
		}
		// Each plane is the w row plus or minus the x, y or z row of the clip transform.
		for (int i = 0; i < 6; i++) {
			int axis = i / 2;
			double sign = (i % 2 == 0) ? 1 : -1;
			double a = m[3] + sign * m[axis];
			double b = m[7] + sign * m[4 + axis];
			double c = m[11] + sign * m[8 + axis];
			double d = m[15] + sign * m[12 + axis];
			double len = Math.sqrt(a * a + b * b + c * c);
			planes[i * 4 + 0] = a / len;
			planes[i * 4 + 1] = b / len;
			planes[i * 4 + 2] = c / len;
			planes[i * 4 + 3] = d / len;
		}
	}

	/**
	 * Clips the segment from coord0 to coord1 (x, y, z in map coordinates) to the view volume
	 * widened by margin on every side. The coordinates are replaced in place by the ends of the
	 * part that is left; both stay on the original segment.
	 * 
	 * @return false if no part of the segment is inside, and then the coordinates are unchanged
	 */
	public boolean clipLine(double[] coord0, double[] coord1, float margin) {
		double dx = coord1[0] - coord0[0];
		double dy = coord1[1] - coord0[1];
		double dz = coord1[2] - coord0[2];
		double t0 = 0;
		double t1 = 1;
		for (int i = 0; i < 24; i += 4) {
			double f0 = planes[i] * coord0[0] + planes[i + 1] * coord0[1] + planes[i + 2] * coord0[2] + planes[i + 3] + margin;
			double f1 = planes[i] * coord1[0] + planes[i + 1] * coord1[1] + planes[i + 2] * coord1[2] + planes[i + 3] + margin;
			if (f0 < 0 && f1 < 0) {
				return false;
			}
			// The segment crosses the plane at t = f0 / (f0 - f1); the outside end moves there.
			if (f0 < 0) {
				t0 = Math.max(t0, f0 / (f0 - f1));
			} else if (f1 < 0) {
				t1 = Math.min(t1, f0 / (f0 - f1));
			}
		}
		if (t0 > t1) {
			return false;
		}
		double x0 = coord0[0], y0 = coord0[1], z0 = coord0[2];
		coord0[0] = x0 + t0 * dx;
		coord0[1] = y0 + t0 * dy;
		coord0[2] = z0 + t0 * dz;
		coord1[0] = x0 + t1 * dx;
		coord1[1] = y0 + t1 * dy;
		coord1[2] = z0 + t1 * dz;
		return true;
	}
}
