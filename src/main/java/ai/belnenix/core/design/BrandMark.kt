package ai.belnenix.core.design

import androidx.compose.ui.graphics.Color
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

object BrandMark {
    val lapisTop = Color(0xFF60A5FA)
    val lapisBottom = Color(0xFF2563EB)
    val porcelain = Color(0xFFF4F5F8)
    val obsidian = Color(0xFF0E0F12)

    const val WORDMARK_DESIGN_W = 157.3f
    const val WORDMARK_DESIGN_H = 52f

    const val RING_RADIUS_RATIO = 0.3055f
    const val RING_WIDTH_RATIO = 0.0917f
    const val OUTER_SPAN_RATIO = 0.7027f
    const val INNER_SHIFT_RATIO = 0.0167f
    const val ARC_START_DEG = -12f
    const val ARC_SWEEP_DEG = 293.8f

    val defaultPose = doubleArrayOf(-10.8, 19.5, 19.5) // pitch, yaw, roll (degrees)

    private data class EyeFrame(val m: DoubleArray, val t: DoubleArray, val c: DoubleArray)

    private val eyeFrames = arrayOf(
        EyeFrame(
            m = doubleArrayOf(-0.3153457572898143, 0.000413547232064401, 0.948976755425548),
            t = doubleArrayOf(-0.0012276245071586862, 0.9999988905346685, -0.000843722407896131),
            c = doubleArrayOf(-0.948976051487804, -0.0014310514033447285, -0.31534489974391217)
        ),
        EyeFrame(
            m = doubleArrayOf(0.3153457572898147, -0.000413547232064142, 0.948976755425548),
            t = doubleArrayOf(0.0012179979536934692, 0.9999992577584695, 3.1040210269326975e-05),
            c = doubleArrayOf(0.9489760638921817, -0.0011460633475971695, -0.31534602692677954)
        )
    )

    data class ProjectedJadeGeometry(
        val stems: List<List<Pair<Float, Float>>>,
        val dots: List<List<Pair<Float, Float>>>,
        val dotsMinX: Float,
        val dotsMinY: Float,
        val dotsMaxX: Float,
        val dotsMaxY: Float,
        val ringRadius: Float,
        val ringWidth: Float
    )

    /**
     * The axis must be unit length for the result to be a unit quaternion. The half angle is what
     * the rotation formula uses.
     */
    private fun quatAxis(ax: Double, ay: Double, az: Double, angle: Double): DoubleArray {
        val ha = angle * 0.5
        val s = sin(ha)
        return doubleArrayOf(cos(ha), ax * s, ay * s, az * s)
    }

    private fun quatMul(a: DoubleArray, b: DoubleArray): DoubleArray {
        val aw = a[0]; val ax = a[1]; val ay = a[2]; val az = a[3]
        val bw = b[0]; val bx = b[1]; val by = b[2]; val bz = b[3]
        return doubleArrayOf(
            aw * bw - ax * bx - ay * by - az * bz,
            aw * bx + ax * bw + ay * bz - az * by,
            aw * by - ax * bz + ay * bw + az * bx,
            aw * bz + ax * by - ay * bx + az * bw
        )
    }

    private fun eulerQuat(pitchDeg: Double, yawDeg: Double, rollDeg: Double): DoubleArray {
        val qPitch = quatAxis(1.0, 0.0, 0.0, pitchDeg * PI / 180.0)
        val qYaw = quatAxis(0.0, 1.0, 0.0, yawDeg * PI / 180.0)
        val qRoll = quatAxis(0.0, 0.0, 1.0, rollDeg * PI / 180.0)
        // Pitch is applied to a vector first, then yaw, then roll. Reordering the product changes
        // the pose.
        return quatMul(qRoll, quatMul(qYaw, qPitch))
    }

    /**
     * This assumes a unit quaternion. Otherwise the matrix is not a pure rotation.
     */
    private fun quatToMat3(q: DoubleArray): Array<DoubleArray> {
        val w = q[0]; val x = q[1]; val y = q[2]; val z = q[3]
        val xx = x * x; val yy = y * y; val zz = z * z
        val xy = x * y; val xz = x * z; val yz = y * z
        val wx = w * x; val wy = w * y; val wz = w * z
        return arrayOf(
            doubleArrayOf(1 - 2 * (yy + zz), 2 * (xy - wz), 2 * (xz + wy)),
            doubleArrayOf(2 * (xy + wz), 1 - 2 * (xx + zz), 2 * (yz - wx)),
            doubleArrayOf(2 * (xz - wy), 2 * (yz + wx), 1 - 2 * (xx + yy))
        )
    }

    private fun matVec(m: Array<DoubleArray>, v: DoubleArray): DoubleArray {
        val x = m[0][0] * v[0] + m[0][1] * v[1] + m[0][2] * v[2]
        val y = m[1][0] * v[0] + m[1][1] * v[1] + m[1][2] * v[2]
        val z = m[2][0] * v[0] + m[2][1] * v[1] + m[2][2] * v[2]
        return doubleArrayOf(x, y, z)
    }

    /**
     * This produces 42 points: the upper semicircle from angle 0 to PI, then the lower one from PI
     * to 2*PI. Both arcs include their endpoints, so consecutive points at x = -halfW and x =
     * +halfW form the straight sides.
     */
    private fun stadiumTangentPoints(lowerCenterY: Double, upperCenterY: Double, halfW: Double): List<Pair<Double, Double>> {
        val out = ArrayList<Pair<Double, Double>>(42)
        for (i in 0..20) {
            val th = PI * i / 20.0
            out.add(kotlin.math.cos(th) * halfW to kotlin.math.sin(th) * halfW + upperCenterY)
        }
        for (i in 0..20) {
            val th = PI + PI * i / 20.0
            out.add(kotlin.math.cos(th) * halfW to kotlin.math.sin(th) * halfW + lowerCenterY)
        }
        return out
    }

    /**
     * This produces 36 points with no repeated closing point.
     */
    private fun circleTangentPoints(cy: Double, r: Double): List<Pair<Double, Double>> {
        val n = 36
        val out = ArrayList<Pair<Double, Double>>(n)
        for (i in 0 until n) {
            val th = (2 * PI * i) / n
            out.add(kotlin.math.cos(th) * r to kotlin.math.sin(th) * r + cy)
        }
        return out
    }

    // Wraps tangent-plane points onto the unit sphere around the eye frame, rotates them
    // by the pose and projects orthographically onto screen space.
    private fun projectPolygon(
        pts2d: List<Pair<Double, Double>>,
        eyeIdx: Int,
        rot: Array<DoubleArray>,
        cx: Float,
        cy: Float,
        radius: Float
    ): List<Pair<Float, Float>> {
        // eyeIdx must be 0 or 1, because eyeFrames holds exactly two frames.
        val eye = eyeFrames[eyeIdx]
        val m = matVec(rot, eye.m)
        val c = matVec(rot, eye.c)
        val t = matVec(rot, eye.t)

        val out = ArrayList<Pair<Float, Float>>(pts2d.size)
        for ((u0, v0) in pts2d) {
            val n = hypot(u0, v0)
            // sin(n)/n tends to 1 as n goes to 0, so the fallback avoids 0/0 at the tangent point
            // itself.
            val sinc = if (n > 1.0e-12) sin(n) / n else 1.0
            val cosn = cos(n)
            // This is the exponential map. It moves from m by angle n along c*u0 + t*v0, so (u0,
            // v0) = (0, 0) lands exactly on m.
            val vx = m[0] * cosn + (c[0] * u0 + t[0] * v0) * sinc
            val vy = m[1] * cosn + (c[1] * u0 + t[1] * v0) * sinc
            // Only x and y are kept, which makes the projection orthographic. Screen y grows
            // downward, so vy is subtracted.
            out += (cx + vx.toFloat() * radius) to (cy - vy.toFloat() * radius)
        }
        return out
    }

    fun computeJadeGeometry(
        centerX: Float,
        centerY: Float,
        scaleBox: Float,
        pose: DoubleArray = defaultPose,
        compact: Boolean = false,
        lid: Double = 0.0
    ): ProjectedJadeGeometry {
        // For example, scaleBox 100 gives ringRadius 30.55, ringWidth 9.17 and innerShift 1.67.
        val ringRadius = scaleBox * RING_RADIUS_RATIO
        val ringWidth = scaleBox * RING_WIDTH_RATIO
        val innerShift = scaleBox * INNER_SHIFT_RATIO
        val innerCenterX = centerX - innerShift
        val innerCenterY = centerY + innerShift

        val stemHalfWidth = if (compact) 0.150 else 0.128
        val stemTop = if (compact) -0.270 else -0.260
        val stemBottom = if (compact) -0.075 else -0.068
        // The lid is clamped to 0..1. In the non-compact case halfH goes from 0.096 at lid 0 to
        // 0.0336 at lid 1, which is 35%, while lidMid stays at -0.164.
        val lidC = lid.coerceIn(0.0, 1.0)
        val lidMid = (stemTop + stemBottom) * 0.5
        val halfH = ((stemBottom - stemTop) * 0.5) * (1.0 - 0.65 * lidC)

        val dotR = if (compact) 0.144 else 0.124
        // The lid lowers the dot centre by up to 0.050 in tangent-plane units.
        val dotCy = (if (compact) 0.285 else 0.268) - lidC * 0.050

        val stemPts = stadiumTangentPoints(lidMid - halfH, lidMid + halfH, stemHalfWidth)
        val dotPts = circleTangentPoints(dotCy, dotR)

        // pose must hold at least three values: pitch, yaw and roll in degrees.
        val q = eulerQuat(pose[0], pose[1], pose[2])
        val rot = quatToMat3(q)

        val stems = ArrayList<List<Pair<Float, Float>>>(2)
        val dots = ArrayList<List<Pair<Float, Float>>>(2)

        // The bounds cover the dots only, not the stems. Two eyes with 36 points each always
        // replace the infinities.
        var minX = Float.POSITIVE_INFINITY
        var minY = Float.POSITIVE_INFINITY
        var maxX = Float.NEGATIVE_INFINITY
        var maxY = Float.NEGATIVE_INFINITY

        for (eyeIdx in 0..1) {
            val stem = projectPolygon(stemPts, eyeIdx, rot, innerCenterX, innerCenterY, ringRadius)
            stems += stem

            val dot = projectPolygon(dotPts, eyeIdx, rot, innerCenterX, innerCenterY, ringRadius)
            dots += dot
            for ((x, y) in dot) {
                if (x < minX) minX = x
                if (y < minY) minY = y
                if (x > maxX) maxX = x
                if (y > maxY) maxY = y
            }
        }

        return ProjectedJadeGeometry(
            stems = stems,
            dots = dots,
            dotsMinX = minX,
            dotsMinY = minY,
            dotsMaxX = maxX,
            dotsMaxY = maxY,
            ringRadius = ringRadius,
            ringWidth = ringWidth
        )
    }
}
