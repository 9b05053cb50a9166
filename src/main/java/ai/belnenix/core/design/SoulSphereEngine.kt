/*
 * Turns a mood and a time into a drawable sphere head with two eyes. sampleMoodFrame samples
 * per-mood keyframe tracks, eased by one-dimensional cubic Bézier curves, into a PoseFrame.
 * projectToBox then turns the frame's Euler rotation into a quaternion and a matrix, and shapes
 * the eye capsule for the frame's expression and lid amount. It wraps each eye outline onto the
 * unit sphere around a per-side frame, clips it to the front hemisphere (z > 0) and scales it into
 * box pixels. No function writes to the object's fields, so every result depends only on its
 * arguments.
 */
package ai.belnenix.core.design

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

object SoulSphereEngine {

    /**
     * Immutable 2D vector; every operator returns a new instance. It holds eye-plane coordinates,
     * unit-disk projections and pixel positions.
     */
    data class V2(val x: Double, val y: Double) {
        operator fun plus(o: V2) = V2(x + o.x, y + o.y)
        operator fun minus(o: V2) = V2(x - o.x, y - o.y)
        operator fun times(k: Double) = V2(x * k, y * k)
        operator fun div(k: Double) = V2(x / k, y / k)
        fun dot(o: V2) = x * o.x + y * o.y
        fun length(): Double = sqrt(x * x + y * y)
    }

    data class V3(val x: Double, val y: Double, val z: Double) {
        operator fun plus(o: V3) = V3(x + o.x, y + o.y, z + o.z)
        operator fun times(k: Double) = V3(x * k, y * k, z * k)
        fun dot(o: V3) = x * o.x + y * o.y + z * o.z
    }

    /**
     * Quaternion; times is the Hamilton product, which is not commutative, so a * b rotates by b
     * first and then by a.
     */
    data class Quat(val w: Double, val x: Double, val y: Double, val z: Double) {
        operator fun times(b: Quat) = Quat(
            w * b.w - x * b.x - y * b.y - z * b.z,
            w * b.x + x * b.w + y * b.z - z * b.y,
            w * b.y - x * b.z + y * b.w + z * b.x,
            w * b.z + x * b.y - y * b.x + z * b.w,
        )
        companion object {
            // Gives a unit quaternion only when a is a unit axis; the half angle is used because
            // the rotation is applied as q·v·q*.
            fun axis(a: V3, angleRad: Double): Quat {
                val h = angleRad / 2
                val s = sin(h)
                return Quat(cos(h), a.x * s, a.y * s, a.z * s)
            }
        }
    }

    /**
     * Rows of a 3×3 matrix; transform computes M·v as one dot product per row.
     */
    class Mat3(
        private val r0: V3,
        private val r1: V3,
        private val r2: V3,
    ) {
        fun transform(v: V3) = V3(r0.dot(v), r1.dot(v), r2.dot(v))
    }

    // Default head rotation in Euler degrees.
    val restPose = V3(-15.896271043294888, 33.29315635042974, 25.38480127460161)

    /**
     * qz * (qy * qx) applies the X rotation first, then Y, then Z, all about fixed world axes. A
     * product of unit quaternions is unit, so the output can go straight into toMatrix.
     */
    fun eulerQuat(deg: V3): Quat {
        val rx = deg.x * (PI / 180)
        val ry = deg.y * (PI / 180)
        val rz = deg.z * (PI / 180)
        val qx = Quat.axis(V3(1.0, 0.0, 0.0), rx)
        val qy = Quat.axis(V3(0.0, 1.0, 0.0), ry)
        val qz = Quat.axis(V3(0.0, 0.0, 1.0), rz)
        return qz * (qy * qx)
    }

    // 3x3 rotation matrix from a unit quaternion.
    fun toMatrix(q: Quat): Mat3 {
        val w = q.w; val x = q.x; val y = q.y; val z = q.z
        return Mat3(
            V3(1 - 2 * (y * y + z * z), 2 * (x * y - w * z), 2 * (x * z + w * y)),
            V3(2 * (x * y + w * z), 1 - 2 * (x * x + z * z), 2 * (y * z - w * x)),
            V3(2 * (x * z - w * y), 2 * (y * z + w * x), 1 - 2 * (x * x + y * y)),
        )
    }

    /**
     * Capsule eye in eye-plane units: off shifts it, tilt rotates it in radians, wid is the
     * radius, lidY scales local y, and a–b is the straight spine. The defaults equal capsule(0.26,
     * 0.57).
     */
    data class EyeShape(
        val off: V2 = V2(0.0, 0.0),
        val tilt: Double = 0.0,
        val wid: Double = 0.13,
        val lidY: Double = 1.0,
        val a: V2 = V2(0.0, -0.155),
        val b: V2 = V2(0.0, 0.155),
    ) {
        companion object {
            /**
             * Angle 0 gives a vertical spine and 90 a horizontal one. Total length is length only
             * while length ≥ width; shorter input is clamped to a circle of radius width / 2.
             */
            fun capsule(width: Double, length: Double, angleDeg: Double = 0.0, off: V2 = V2(0.0, 0.0), tilt: Double = 0.0): EyeShape {
                val half = max(0.0, (length - width) / 2)
                val dx = sin(angleDeg * PI / 180) * half
                val dy = cos(angleDeg * PI / 180) * half
                return EyeShape(off = off, tilt = tilt, wid = width / 2, a = V2(-dx, -dy), b = V2(dx, dy))
            }
        }
    }

    enum class Expression {
        NEUTRAL,
        SURPRISED,
        SQUINTED,
        CALM,
        INSPECTING,
    }

    /**
     * Example: INSPECTING has length equal to width, so half = 0, a = b, and stadiumOutline draws
     * a circle of radius 0.24.
     */
    private fun baseEye(expr: Expression): EyeShape = when (expr) {
        Expression.NEUTRAL -> EyeShape.capsule(0.26, 0.57)
        Expression.SURPRISED -> EyeShape.capsule(0.26, 0.62, 0.0, V2(0.02, 0.0))
        Expression.SQUINTED -> EyeShape.capsule(0.26, 0.50, 90.0, V2(0.01, 0.0))
        Expression.CALM -> EyeShape.capsule(0.49, 0.59, 90.0, V2(0.05, 0.0))
        Expression.INSPECTING -> EyeShape.capsule(0.48, 0.48, 0.0, V2(0.04, 0.0))
    }

    /**
     * Rebuilds the eye as a new capsule centred on its old spine midpoint, with the lid progress t
     * in [0, 1]. The result carries the default lidY of 1.0, and its tilt is fixed by the chosen
     * branch.
     */
    fun lidded(e: EyeShape, amount: Double): EyeShape {
        // Zero or negative amounts return the input unchanged, so an open eye keeps its own tilt
        // and lidY.
        if (amount <= 0.0) return e
        val t = amount.coerceIn(0.0, 1.0)
        val dir = e.b - e.a
        val wid = max(e.wid * 2, 0.0001)
        // closedLen is the full capsule length scaled by lidY, which is the starting length at t =
        // 0; openLen is the length at t = 1.
        val closedLen = max((dir.length() + wid) * e.lidY, wid)
        val openLen = 0.42 * wid
        val midY = (e.a.y + e.b.y) / 2 * e.lidY
        // The spine midpoint moves into off, so the rebuilt capsule can be centred at the origin
        // without shifting on screen.
        val newOff = V2(e.off.x + (e.a.x + e.b.x) / 2, e.off.y + midY)
        // A horizontal eye (SQUINTED, CALM) keeps its length and direction; the lid thins it from
        // its width toward 0.42 × width.
        if (abs(dir.x) > abs(dir.y)) {
            // Example for SQUINTED: wid = 0.26 and spine 0.24, so at t = 1 the width is 0.1092 and
            // the length stays 0.50.
            return EyeShape.capsule(wid + (openLen - wid) * t, dir.length() + wid, 90.0, newOff, 0.0)
        }
        // Example for NEUTRAL: len runs from 0.57 down to 0.1092 and falls below wid = 0.26 at
        // about t = 0.673.
        val len = closedLen + (openLen - closedLen) * t
        // While the eye is at least as tall as it is wide, it stays a vertical capsule of full
        // width and height len.
        return if (len >= wid) {
            val s = len / 2
            EyeShape.capsule(wid, 2 * s, 0.0, newOff, 0.0)
        } else {
            // Once shorter than wide, the eye becomes a vertical capsule of width len and length
            // wid, and tilt π/2 turns it horizontal in projectEye. Example: NEUTRAL at t = 1 is a
            // 0.26-long sliver 0.1092 thick.
            val s = max(len, 0.0001)
            EyeShape.capsule(s, wid, 0.0, newOff, PI / 2)
        }
    }

    /**
     * Samples a closed counter-clockwise (y up) outline of the stadium around segment a–b: a
     * 14-point cap at b, a side, a 14-point cap at a and the other side. Each run leaves out its
     * end point, so no point repeats, giving 28 + 2n points.
     */
    private fun stadiumOutline(a: V2, b: V2, r: Double): List<V2> {
        if (r <= 0.0) return emptyList()
        val ab = b - a
        val len = ab.length()
        // A degenerate spine yields a 40-point circle around the midpoint.
        if (len < 1e-9) {
            val c = (a + b) * 0.5
            return (0 until 40).map { i ->
                val t = 2 * PI * i / 40
                c + V2(cos(t) * r, sin(t) * r)
            }
        }
        val dir = ab / len
        val nrm = V2(-dir.y, dir.x)
        val theta = atan2(dir.y, dir.x)
        // Splits each straight side so its spacing roughly matches one cap step of r·π/14.
        // Example: NEUTRAL has len 0.31 and step ≈ 0.0292, so n = 11 and there are 50 points.
        val n = max(1, ceil(len / (r * PI / 14)).toInt())
        val pts = ArrayList<V2>((14 + n) * 2)
        for (i in 0 until 14) {
            // theta − π/2 points along −nrm, so the cap at b starts at b − nrm·r and sweeps
            // through b + dir·r.
            val ang = theta - PI / 2 + i * PI / 14
            pts.add(b + V2(cos(ang), sin(ang)) * r)
        }
        for (i in 0 until n) {
            pts.add(b + nrm * r + (a - b) * (i.toDouble() / n))
        }
        for (i in 0 until 14) {
            val ang = theta + PI / 2 + i * PI / 14
            pts.add(a + V2(cos(ang), sin(ang)) * r)
        }
        for (i in 0 until n) {
            pts.add(a - nrm * r + (b - a) * (i.toDouble() / n))
        }
        return pts
    }

    /**
     * Path step to a point: a straight Line, or an Arc along the unit circle with a signed sweep
     * in radians.
     */
    private sealed interface Seg {
        val to: V2
        data class Line(override val to: V2) : Seg
        data class Arc(override val to: V2, val sweep: Double) : Seg
    }

    /**
     * Per-side head-space vectors; projectEye uses m as the eye centre, c as the u axis and t as
     * the v axis.
     */
    private data class EyeFrame(val m: V3, val t: V3, val c: V3)

    /**
     * Index 0 is the left eye and index 1 the right, matching projectToBox.
     */
    private val eyeFrames = arrayOf(
        EyeFrame(V3(-0.3153457572898143, 0.000413547232064401, 0.948976755425548),
            V3(-0.0012276245071586862, 0.9999988905346685, -0.000843722407896131),
            V3(-0.948976051487804, -0.0014310514033447285, -0.31534489974391217)),
        EyeFrame(V3(0.3153457572898147, -0.000413547232064142, 0.948976755425548),
            V3(0.0012179979536934692, 0.9999992577584695, 3.1040210269326975e-05),
            V3(0.9489760638921817, -0.0011460633475971695, -0.31534602692677954)),
    )

    /**
     * Side 0's samples are walked in reverse order before clipping.
     */
    private val reversedWinding = booleanArrayOf(true, false)

    /**
     * Maps an angle into [−π, π). Example: 3π/2 gives 3π/2 − 2π·floor(1.25) = −π/2.
     */
    private fun wrapPi(a: Double): Double {
        val twoPi = 2 * PI
        return a - twoPi * floor(a / twoPi + 0.5)
    }

    /**
     * Finds where segment p→q crosses z = 0 and pushes it onto the unit circle, the sphere's
     * silhouette. It needs p.z and q.z on opposite sides, so the divisor is non-zero.
     */
    private fun projectEyeLimb(p: V3, q: V3): V2 {
        val t = p.z / (p.z - q.z)
        val ix = p.x + (q.x - p.x) * t
        val iy = p.y + (q.y - p.y) * t
        val len = max(sqrt(ix * ix + iy * iy), 1e-12)
        return V2(ix / len, iy / len)
    }

    /**
     * Measuring both ends relative to base picks the arc that never crosses the direction opposite
     * the eye centre. Example: with base 0, going from 170° to −170° sweeps −340° through 0°
     * rather than 20° through 180°.
     */
    private fun projectEyeArc(base: Double, vtx: V2, nxt: V2): Seg.Arc {
        val a1 = atan2(vtx.y, vtx.x)
        val a2 = atan2(nxt.y, nxt.x)
        val sweep = wrapPi(a2 - base) - wrapPi(a1 - base)
        return Seg.Arc(to = nxt, sweep = sweep)
    }

    /**
     * Returns the visible eye outline in unit-disk coordinates (orthographic view along z, y up),
     * or an empty list when nothing is in front.
     */
    private fun projectEye(origEye: EyeShape, side: Int, head: Mat3): List<V2> {
        val samples = stadiumOutline(origEye.a, origEye.b, origEye.wid)
        // Fewer than three samples only happens for a non-positive radius, which gives no outline.
        if (samples.size < 3) return emptyList()
        val frame = eyeFrames[side]
        // Rotating the side's frame by the head matrix keeps the eye fixed on the sphere as the
        // head turns.
        val c = head.transform(frame.m)
        val u = head.transform(frame.c)
        val v = head.transform(frame.t)
        val base = atan2(c.y, c.x)
        val ct = cos(origEye.tilt)
        val st = sin(origEye.tilt)
        // Each sample is lid-scaled, tilted, offset, and then wrapped onto the sphere. The
        // distance r from the centre becomes an arc of r radians along the u/v direction, so
        // eye-plane units are radians on the unit sphere.
        val spherePoints = samples.map { v2 ->
            val e = v2.y * origEye.lidY
            val pu = origEye.off.x + v2.x * ct + e * st
            val pv = origEye.off.y - v2.x * st + e * ct
            val r = sqrt(pu * pu + pv * pv)
            // sin(r)/r tends to 1 as r → 0; the guard avoids 0/0 at the centre.
            val s = if (r > 1e-12) sin(r) / r else 1.0
            c * cos(r) + (u * pu + v * pv) * s
        }
        val ordered = if (reversedWinding[side]) spherePoints.asReversed() else spherePoints
        val m = ordered.size
        var flipStart = -1
        // Looks for the first back-to-front step. Starting the walk on a back point makes the
        // first crossing an entry, which the closing arc can then return to.
        for (i in 0 until m) {
            if (!(ordered[i].z <= 0.0 && ordered[(i + 1) % m].z > 0.0)) continue
            flipStart = i
            break
        }
        val segs: List<Seg> = if (flipStart < 0) {
            // With no crossing, the loop lies wholly on one side. A back first point means the
            // whole eye is hidden.
            if (ordered[0].z <= 0.0) return emptyList()
            ordered.map { Seg.Line(V2(it.x, it.y)) }
        } else {
            val out = ArrayList<Seg>(m + 4)
            // Last limb exit point and first limb entry point.
            var lastExit: V2? = null
            var arcStart = V2(1.0, 0.0)
            // Back-to-back steps add nothing; the hidden stretch is replaced by a rim arc from the
            // last exit to the next entry.
            for (i in 0 until m) {
                val p = ordered[(flipStart + i) % m]
                val q = ordered[(flipStart + i + 1) % m]
                val pFront = p.z > 0.0
                val qFront = q.z > 0.0
                when {
                    pFront && qFront -> {
                        out.add(Seg.Line(V2(q.x, q.y)))
                    }
                    pFront && !qFront -> {
                        val ve = projectEyeLimb(p, q)
                        out.add(Seg.Line(ve))
                        lastExit = ve
                    }
                    !pFront && qFront -> {
                        val vs = projectEyeLimb(p, q)
                        val rl = lastExit
                        // The first entry has no exit before it, so it is saved as arcStart and
                        // reached by the closing arc at the end.
                        if (rl != null) {
                            out.add(projectEyeArc(base, rl, vs))
                        } else {
                            arcStart = vs
                        }
                        out.add(Seg.Line(V2(q.x, q.y)))
                    }
                }
            }
            // Closes the loop along the rim from the final exit back to the first entry. That arc
            // is the last segment, and its end starts the flattening below.
            lastExit?.let { out.add(projectEyeArc(base, it, arcStart)) }
            out
        }
        if (segs.isEmpty()) return emptyList()
        // cur starts at the path's end point because the path is closed, so the first segment's
        // start is the last segment's end.
        var cur = segs.last().to
        val pts = ArrayList<V2>(segs.size + 8)
        for (s in segs) {
            if (s is Seg.Arc) {
                val a0 = atan2(cur.y, cur.x)
                // Splits each arc into steps no larger than the given angle and adds the
                // intermediate rim points; the endpoint comes from s.to. Example: a sweep of 0.5
                // gives 6 steps, so 5 extra points.
                val nsub = max(1, ceil(abs(s.sweep) / 0.08726646259971647).toInt())
                for (j in 1 until nsub) {
                    val t = a0 + s.sweep * j / nsub
                    pts.add(V2(cos(t), sin(t)))
                }
            }
            pts.add(s.to); cur = s.to
        }
        return pts
    }

    /**
     * Timing curve with fixed end points (0,0) and (1,1); (x1, y1) and (x2, y2) are the inner
     * control points.
     */
    data class Ease(val x1: Double, val y1: Double, val x2: Double, val y2: Double) {
        companion object {
            val standard = Ease(0.42, 0.0, 0.58, 1.0)
            val morph = Ease(0.4, 0.06, 0.18, 1.0)
            val bridge = Ease(0.4, 0.0, 0.2, 1.0)
        }

        /**
         * Newton's method solves x(t) = x for the curve parameter, clamped to [0, 1], and the
         * curve's y at that t is returned. Example: standard at 0.5 gives t = 0.5 and y = 0.5.
         */
        fun eval(x: Double): Double {
            var t = x.coerceIn(0.0, 1.0)
            repeat(8) {
                val err = evalBezier(t, x1, x2) - x
                val d = evalBezierDerivative(t, x1, x2)
                // Once the error is small or the slope is flat, t stops changing, so the remaining
                // iterations leave it as it is.
                if (abs(err) < 1e-6 || abs(d) < 1e-6) return@repeat
                t = (t - err / d).coerceIn(0.0, 1.0)
            }
            return evalBezier(t, y1, y2)
        }

        /**
         * One-dimensional cubic Bézier with P0 = 0 and P3 = 1.
         */
        private fun evalBezier(t: Double, p1: Double, p2: Double): Double {
            val mt = 1 - t
            return 3 * mt * mt * t * p1 + 3 * mt * t * t * p2 + t * t * t
        }

        private fun evalBezierDerivative(t: Double, p1: Double, p2: Double): Double {
            val mt = 1 - t
            return 3 * mt * mt * p1 + 6 * mt * t * (p2 - p1) + 3 * t * t * (1 - p2)
        }
    }

    /**
     * Keyframe; ease shapes the span from this key to the next one.
     */
    data class Key<T>(val t: Double, val v: T, val ease: Ease = Ease.standard)

    /**
     * Keys must be sorted by t. The function returns null only for an empty list, and holds the
     * first or last value outside their range.
     */
    private fun <T> sampleTrack(
        keys: List<Key<T>>,
        t: Double,
        mix: (T, T, Double) -> T,
    ): T? {
        if (keys.isEmpty()) return null
        if (t <= keys.first().t) return keys.first().v
        if (t >= keys.last().t) return keys.last().v
        var i = 0
        /**
         * The scan stops at the last span, so i + 1 is always a valid index.
         */
        while (i < keys.size - 2 && keys[i + 1].t <= t) i++
        val a = keys[i]
        val b = keys[i + 1]
        /**
         * The guard keeps keys with equal times from dividing by zero. Example: IDLE zoom at 0.95
         * gives p = 0.5 and zoom 0.6175.
         */
        val p = a.ease.eval((t - a.t) / max(b.t - a.t, 1e-9))
        return mix(a.v, b.v, p)
    }

    // ── Mood rig ───────────────────────────────────────────────────────────
    // rotation = Euler degrees (x, y, z); offset in sphere radii; zoom 0.60 is
    // the base size and the sphere radius scales with it. lidAmount
    // 0 = open, 1 = fully lidded.
    data class PoseFrame(
        val rotation: V3 = restPose,
        val offset: V2 = V2(0.0, 0.0),
        val zoom: Double = 0.60,
        val squash: V2 = V2(1.0, 1.0),
        val squashAnchor: Double = 0.0,
        val lidAmount: Double = 0.0,
        val expression: Expression = Expression.NEUTRAL,
    )

    /**
     * Lid value for one blink: it rises to 1 over 0.117 s and falls back over the remaining 0.143
     * s, and is 0 outside (start, start + 0.26).
     */
    private fun blinkPulse(t: Double, start: Double): Double {
        val rel = t - start
        if (rel <= 0.0 || rel >= 0.26) return 0.0
        return if (rel <= 0.117) Ease.standard.eval(rel / 0.117)
        else 1.0 - Ease.standard.eval((rel - 0.117) / 0.14300000000000002)
    }

    enum class Mood { IDLE, WORKING, NEEDS, RISK, WORRIED, ASLEEP }

    // Mood base poses in Euler degrees.
    val leanPose = V3(-8.0, 22.0, 14.0)
    val facingPose = V3(-6.0, 20.0, 10.0)
    val alertedPose = V3(-6.0, 20.0, 6.0)
    val bentPose = V3(12.0, 14.0, 9.0)

    fun restPoseFrame(): PoseFrame = PoseFrame(rotation = restPose)

    /**
     * Each mood loops on its own period. seedOffset shifts the phase, and extraEyeClose sets a
     * minimum lid amount. Rotation tracks lerp each Euler component separately.
     */
    fun sampleMoodFrame(mood: Mood, timeSec: Double, seedOffset: Double = 0.0, extraEyeClose: Double = 0.0): PoseFrame {
        // Negative times are clamped to 0 so that % gives a phase in [0, period).
        val t = max(0.0, timeSec + seedOffset)
        return when (mood) {
            Mood.IDLE -> {
                val period = 4.4
                val pt = t % period
                val rot = leanPose
                // The last key comes before the period ends, so the pose holds still until the
                // loop restarts.
                val keys = listOf(
                    Key(0.0, rot, Ease(0.45, 0.0, 0.35, 1.0)),
                    Key(0.7, rot, Ease(0.62, 0.0, 0.28, 1.0)),
                    Key(1.65, V3(rot.x + 0.4, rot.y - 7.0, rot.z - 1.9)),
                    Key(2.75, V3(rot.x + 0.9, rot.y + 6.6, rot.z + 1.8)),
                    Key(3.8, rot),
                )
                val r = sampleTrack(keys, pt) { a, b, p -> V3(a.x + (b.x - a.x) * p, a.y + (b.y - a.y) * p, a.z + (b.z - a.z) * p) } ?: rot
                val zoomKeys = listOf(Key(0.0, 0.60), Key(1.9, 0.635), Key(4.1, 0.60))
                val zoom = sampleTrack(zoomKeys, pt) { a, b, p -> a + (b - a) * p } ?: 0.60
                // Taking the larger pulse lets blinks and extraEyeClose combine without going past
                // either one.
                val blink = maxOf(blinkPulse(pt, 1.25), blinkPulse(pt, 3.42))
                PoseFrame(rotation = r, zoom = zoom, lidAmount = maxOf(blink, extraEyeClose))
            }
            Mood.WORKING -> {
                val period = 5.2
                val pt = t % period
                val bent = bentPose
                val r = sampleTrack(
                    listOf(
                        Key(0.0, bent), Key(0.85, V3(14.0, -18.0, -3.0)), Key(1.65, V3(15.0, -20.0, -3.5)),
                        Key(2.65, V3(13.0, 18.0, 3.0)), Key(3.45, V3(14.0, 21.0, 3.5)), Key(4.5, bent),
                    ), pt,
                ) { a, b, p -> V3(a.x + (b.x - a.x) * p, a.y + (b.y - a.y) * p, a.z + (b.z - a.z) * p) } ?: bent
                val blink = maxOf(blinkPulse(pt, 1.15), blinkPulse(pt, 3.85))
                PoseFrame(rotation = r, lidAmount = maxOf(blink, extraEyeClose))
            }
            Mood.NEEDS -> {
                val period = 3.2
                val pt = t % period
                val facing = facingPose
                val r = sampleTrack(
                    listOf(
                        Key(0.0, facing), Key(0.95, V3(facing.x - 2.2, facing.y + 3.0, facing.z + 1.0)),
                        Key(1.95, V3(facing.x - 1.0, facing.y - 2.6, facing.z - 0.8)), Key(2.8, facing),
                    ), pt,
                ) { a, b, p -> V3(a.x + (b.x - a.x) * p, a.y + (b.y - a.y) * p, a.z + (b.z - a.z) * p) } ?: facing
                // A short hop of 0.06 sphere radii upward between 0.1 s and 0.48 s.
                val lift = sampleTrack(
                    listOf(
                        Key(0.1, 0.0, Ease(0.25, 0.55, 0.45, 1.0)),
                        Key(0.3, 0.06, Ease(0.55, 0.0, 0.8, 0.55)),
                        Key(0.48, 0.0),
                    ), pt,
                ) { a, b, p -> a + (b - a) * p } ?: 0.0
                val squash = sampleTrack(
                    listOf(
                        Key(0.0, V2(1.0, 1.0)), Key(0.1, V2(1.035, 0.96)), Key(0.24, V2(0.98, 1.03)),
                        Key(0.46, V2(1.0, 1.0)), Key(0.53, V2(1.045, 0.95)), Key(0.86, V2(1.0, 1.0)),
                    ), pt,
                ) { a, b, p -> V2(a.x + (b.x - a.x) * p, a.y + (b.y - a.y) * p) } ?: V2(1.0, 1.0)
                // Two pulses close together make a double blink: the first ends at 1.61 and the
                // second starts at 1.66.
                val blink = maxOf(blinkPulse(pt, 1.35), blinkPulse(pt, 1.66))
                PoseFrame(rotation = r, offset = V2(0.0, lift), squash = squash, squashAnchor = -1.0, lidAmount = maxOf(blink, extraEyeClose))
            }
            Mood.RISK -> {
                val period = 3.6
                val pt = t % period
                val alerted = alertedPose
                fun sh(amp: Double) = V3(alerted.x, alerted.y + amp, alerted.z)
                val r = sampleTrack(
                    listOf(
                        Key(0.0, alerted), Key(0.25, alerted), Key(0.37, sh(-7.0)), Key(0.51, sh(7.0)),
                        Key(0.65, sh(-5.0)), Key(0.78, sh(3.5)), Key(1.05, alerted),
                    ), pt,
                ) { a, b, p -> V3(a.x + (b.x - a.x) * p, a.y + (b.y - a.y) * p, a.z + (b.z - a.z) * p) } ?: alerted
                PoseFrame(rotation = r, lidAmount = maxOf(blinkPulse(pt, 2.4), extraEyeClose))
            }
            Mood.WORRIED -> {
                val period = 5.4
                val pt = t % period
                val r = sampleTrack(
                    listOf(
                        Key(0.0, V3(18.0, -14.0, -3.0)), Key(1.9, V3(21.5, -15.5, -4.2)),
                        Key(3.6, V3(17.2, -13.4, -2.6)), Key(4.9, V3(18.0, -14.0, -3.0)),
                    ), pt,
                ) { a, b, p -> V3(a.x + (b.x - a.x) * p, a.y + (b.y - a.y) * p, a.z + (b.z - a.z) * p) } ?: V3(18.0, -14.0, -3.0)
                // Lids are never below 0.14, so the eyes always look partly closed.
                PoseFrame(rotation = r, zoom = 0.59, lidAmount = maxOf(0.14, extraEyeClose))
            }
            Mood.ASLEEP -> {
                val period = 7.2
                val pt = t % period
                val zoom = sampleTrack(
                    listOf(Key(0.0, 0.60), Key(3.3, 0.62), Key(6.9, 0.60)), pt,
                ) { a, b, p -> a + (b - a) * p } ?: 0.60
                // A fixed tilt with a slow zoom breath; the 0.9 floor keeps the eyes nearly shut.
                PoseFrame(rotation = V3(16.5, -4.0, -5.0), zoom = zoom, lidAmount = maxOf(0.9, extraEyeClose))
            }
        }
    }

    // Mood frame → drawable shape: sphere center and radii in box pixels plus
    // the two projected eye outlines (x right, y down).
    data class ProjectedSphere(
        val centerX: Float,
        val centerY: Float,
        val radiusX: Float,
        val radiusY: Float,
        val leftEye: List<V2>,
        val rightEye: List<V2>,
    )

    /**
     * Maps the frame into a square box. The sphere fills fill × half the box at zoom 0.6. Example:
     * a 200 px box at the defaults gives a 93 px radius centred at (100, 100).
     */
    fun projectToBox(frame: PoseFrame, boxSizePx: Float, fill: Float = 0.93f): ProjectedSphere {
        val half = boxSizePx / 2.0
        val scale = frame.zoom / 0.6 * half * fill
        val cx = half + frame.offset.x * scale
        /**
         * squashAnchor sets the height, in radii with y up, that stays fixed under vertical
         * squash. Example: anchor −1 with squash.y 0.96 moves the centre down by 0.04·scale, so
         * the bottom edge stays at half + scale.
         */
        val cy = half - (frame.squashAnchor * (1.0 - frame.squash.y) + frame.offset.y) * scale
        val rx = scale * abs(frame.squash.x)
        val ry = scale * abs(frame.squash.y)
        val q = eulerQuat(frame.rotation)
        val r = toMatrix(q)
        /**
         * The eye's expression, lid amount and head rotation come only from the frame. The left
         * and right eyes share one shape and differ only by their side frame.
         */
        val eye = lidded(baseEye(frame.expression), frame.lidAmount)
        /**
         * Eye points are unit-sphere coordinates with y up. They are scaled by the squashed radii,
         * so they deform with the body, and flipped so y points down in box pixels.
         */
        val left = projectEye(eye, 0, r).map { v ->
            V2(
                cx + v.x * rx,
                cy - v.y * ry,
            )
        }
        /**
         * The right eye is side 1, mapped into pixels the same way as the left.
         */
        val right = projectEye(eye, 1, r).map { v ->
            V2(
                cx + v.x * rx,
                cy - v.y * ry,
            )
        }
        return ProjectedSphere(
            centerX = cx.toFloat(),
            centerY = cy.toFloat(),
            radiusX = rx.toFloat(),
            radiusY = ry.toFloat(),
            leftEye = left,
            rightEye = right,
        )
    }
}
