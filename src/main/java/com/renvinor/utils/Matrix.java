package com.renvinor.utils;

/**
 * 4x4 matrix helpers in double precision, in the column-major layout of OpenGL and
 * android.opengl.Matrix (element [col * 4 + row]). Double matrices keep camera maths precise at
 * large map coordinates; the results are turned into floats for GL.
 */
public class Matrix {
	/**
	 * Writes the frustum's terms into m, the same values android.opengl.Matrix.frustumM gives,
	 * but only the six that depend on the arguments (elements 0, 5, 8, 9, 10 and 14). The other
	 * elements are left as they are; m is meant to hold 0 there and -1 at element 11 already.
	 */
	public static void frustumReinitializeM(float[] m, double left, double right, double bottom, double top, double near, double far) {
		double reciprocalWidth = 1.0 / (right - left);
		double reciprocalHeight = 1.0 / (top - bottom);
		double reciprocalDepth = 1.0 / (near - far);
		m[0] = (float) (2.0 * near * reciprocalWidth);
		m[5] = (float) (2.0 * near * reciprocalHeight);
		m[8] = (float) ((right + left) * reciprocalWidth);
		m[9] = (float) ((top + bottom) * reciprocalHeight);
		m[10] = (float) ((far + near) * reciprocalDepth);
		m[14] = (float) (2.0 * far * near * reciprocalDepth);
	}

	/**
	 * Sets rm to a viewing matrix that puts the eye at the origin looking down -z towards the
	 * centre point, with up as close to the up vector as the view direction allows (as
	 * android.opengl.Matrix.setLookAtM).
	 */
	public static void setLookAtM(double[] rm, double eyeX, double eyeY, double eyeZ, double centerX, double centerY,
			double centerZ, double upX, double upY, double upZ) {
		// Forward
		double fx = centerX - eyeX;
		double fy = centerY - eyeY;
		double fz = centerZ - eyeZ;
		double rlf = 1.0 / Math.sqrt(fx * fx + fy * fy + fz * fz);
		fx *= rlf;
		fy *= rlf;
		fz *= rlf;

		// Side = forward x up
		double sx = fy * upZ - fz * upY;
		double sy = fz * upX - fx * upZ;
		double sz = fx * upY - fy * upX;
		double rls = 1.0 / Math.sqrt(sx * sx + sy * sy + sz * sz);
		sx *= rls;
		sy *= rls;
		sz *= rls;

		// Recomputed up = side x forward
		double ux = sy * fz - sz * fy;
		double uy = sz * fx - sx * fz;
		double uz = sx * fy - sy * fx;

		rm[0] = sx;
		rm[1] = ux;
		rm[2] = -fx;
		rm[3] = 0;
		rm[4] = sy;
		rm[5] = uy;
		rm[6] = -fy;
		rm[7] = 0;
		rm[8] = sz;
		rm[9] = uz;
		rm[10] = -fz;
		rm[11] = 0;
		rm[12] = -(sx * eyeX + sy * eyeY + sz * eyeZ);
		rm[13] = -(ux * eyeX + uy * eyeY + uz * eyeZ);
		rm[14] = fx * eyeX + fy * eyeY + fz * eyeZ;
		rm[15] = 1;
	}

	/**
	 * Copies the 16 elements of the double matrix src into the float matrix dst.
	 */
	public static void doubleToFloatM(float[] dst, int dstOffset, double[] src, int srcOffset) {
		for (int i = 0; i < 16; i++) {
			dst[dstOffset + i] = (float) src[srcOffset + i];
		}
	}

	/**
	 * Copies the 16 elements of src into dst.
	 */
	public static void copyM(double[] dst, int dstOffset, double[] src, int srcOffset) {
		System.arraycopy(src, srcOffset, dst, dstOffset, 16);
	}

	/**
	 * result = lhsMat * rhsVec for a 4-element column vector. result may be the same array as rhsVec.
	 */
	public static void multiplyMV(double[] resultVec, int resultOffset, double[] lhsMat, int lhsOffset, double[] rhsVec,
			int rhsOffset) {
		double x = rhsVec[rhsOffset];
		double y = rhsVec[rhsOffset + 1];
		double z = rhsVec[rhsOffset + 2];
		double w = rhsVec[rhsOffset + 3];
		for (int row = 0; row < 4; row++) {
			resultVec[resultOffset + row] = lhsMat[lhsOffset + row] * x + lhsMat[lhsOffset + 4 + row] * y
					+ lhsMat[lhsOffset + 8 + row] * z + lhsMat[lhsOffset + 12 + row] * w;
		}
	}
}
