/*
 * Turns a vendor string into a square ARGB_8888 avatar. render normalises the vendor and builds a
 * cache key. On a miss it draws a shared rounded card and stroke, then dispatches to one private
 * routine per vendor shape. Each routine places everything as fractions of the edge length, so one
 * set of proportions serves every sizePx. The capped cache is the only shared state, and any
 * Throwable yields null.
 */
package ai.belnenix.core.pushcapsule

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.cos
import kotlin.math.sin

/**
 * Notification 图标渲染器 —— 把 vendor 的 logo 渲染成 Bitmap。
 *
 * **缓存**：内存 Map[cacheKey, Bitmap]，key 由 vendor + botColorHex + alert + size 组成；
 * 满 32 条时整体清空。可在任意线程调用。
 *
 * **size**：默认 144px。
 *
 * **vendor 对应图形**：
 * - claude / claude-desktop：像素 Clawd
 * - cursor / cursorcli：六边形 cube
 * - belnenix / own：深色 Soul orb
 * - grokbot：Soul orb，颜色取 botColorHex
 * - kiro：ghost
 * - codex：渐变底 + > _
 * - antigravity / antigravitycli：渐变 chevron
 * - 未知 vendor：jade mark
 */
object NotificationAvatarRenderer {

    /**
     * Holds rendered bitmaps by key. A hit returns the same Bitmap instance to every caller, so a
     * caller that recycles or draws on it changes what later calls receive.
     */
    private val cache = ConcurrentHashMap<String, Bitmap>()

    /**
     * 渲染 avatar image。
     * 失败（Bitmap 尺寸 0 / Canvas 异常）时返回 null。
     */
    fun render(
        vendor: String,
        botColorHex: String? = null,
        isAlert: Boolean = false,
        sizePx: Int = 144,
    ): Bitmap? {
        // Wrapping the whole body means a failure anywhere, including inside a vendor routine,
        // skips the cache write and returns null.
        return try {
            // Vendor is trimmed, lowercased and empty maps to "belnenix", so "", " BELNENIX" and
            // "belnenix" share one entry; botColorHex is used raw, and null and "" share one.
            val key = "${vendor.trim().lowercase().ifEmpty { "belnenix" }}:${botColorHex ?: ""}:$isAlert:$sizePx"
            // A hit returns before any drawing. botColorHex is part of the key even for vendors
            // that ignore it, so one vendor can fill several entries with identical images.
            cache[key]?.let { return it }

            // createBitmap throws for a sizePx of zero or below, and the catch below turns that
            // into null.
            val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val size = sizePx.toFloat()
            val inset = size * 0.03f
            val rect = RectF(inset, inset, size - inset, size - inset)
            val cornerR = size * 0.28f

            // 白色渐变背景
            val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(
                    size * 0.5f, inset,
                    size * 0.5f, size - inset,
                    intArrayOf(Color.WHITE, 0xFFECEEF3.toInt()),
                    floatArrayOf(0f, 1f),
                    Shader.TileMode.CLAMP,
                )
            }
            canvas.drawRoundRect(rect, cornerR, cornerR, bgPaint)

            // 半透明描边，alert 时偏红
            val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                // The width scales with size but is floored at 1.5. At 144 px it is 2.016, while
                // 96 px would give 1.344, which is raised to 1.5.
                strokeWidth = (size * 0.014f).coerceAtLeast(1.5f)
                color = if (isAlert) 0x38E53935 else 0x180E0F12
            }
            canvas.drawRoundRect(rect, cornerR, cornerR, strokePaint)

            // This normalisation must match the one in the key; if they diverged, a cached bitmap
            // could be served for a vendor whose shape differs.
            when (vendor.trim().lowercase().ifEmpty { "belnenix" }) {
                "belnenix", "own" -> drawSoulOrb(canvas, size, 0xFF0E0F12.toInt())
                "grokbot" -> drawSoulOrb(canvas, size, botColorHex?.let(::parseHexColor) ?: 0xFF141519.toInt())
                "codex" -> drawCodexBadge(canvas, size)
                "antigravity", "antigravitycli" -> drawAntigravityChevron(canvas, size)
                "kiro" -> drawKiroGhost(canvas, size)
                "cursor", "cursorcli" -> drawCursorCube(canvas, size)
                "claude", "claude-desktop" -> drawClawd(canvas, size)
                else -> drawJadeMark(canvas, size)
            }

            // 满 32 条整体清空
            if (cache.size >= 32) cache.clear()
            // The clear runs before the put, so right after a clear only this bitmap remains. Two
            // threads missing on one key can both render it, and the later put wins.
            cache[key] = bitmap
            bitmap
        } catch (_: Throwable) {
            null
        }
    }

    // ── Vendor 渲染 ──────

    private fun drawClawd(canvas: Canvas, size: Float) {
        // Clawd 像素图：5 行 × 18 列
        val pixels = arrayOf(
            "...############...",
            "...##.######.##...",
            ".################.",
            "...############...",
            "....#.#....#.#....",
        )
        // The grid takes 56% of the edge and is centred horizontally. At 144 px it is 80.64 wide,
        // starts at x=31.68, and has cells 4.48 wide.
        val gridSize = size * 0.56f
        val gridLeft = (size - gridSize) * 0.5f
        val cellWidth = gridSize / 18f
        // The rows share 76% of the grid width, so cells are wider than tall: at 144 px each row
        // is 12.26 high, and gridTop 41.36 centres the 61.29 px block.
        val rowHeight = gridSize * 0.76f / 5f
        val gridTop = (size - rowHeight * 5f) * 0.5f

        val pixelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFD77757.toInt() }
        for (r in 0 until 5) {
            val row = pixels[r]
            // The column count comes from each string while cellWidth divides by 18, so every row
            // string must stay 18 characters to keep the figure inside the grid.
            for (c in row.indices) {
                if (row[c] == '#') {
                    // Each filled cell extends to 1.04 of its step in both directions, overlapping
                    // its right and lower neighbours so no gap shows between adjacent squares.
                    canvas.drawRect(
                        gridLeft + c.toFloat() * cellWidth,
                        gridTop + r.toFloat() * rowHeight,
                        gridLeft + (c.toFloat() + 1.04f) * cellWidth,
                        gridTop + (r.toFloat() + 1.04f) * rowHeight,
                        pixelPaint,
                    )
                }
            }
        }
    }

    private fun drawCursorCube(canvas: Canvas, size: Float) {
        val cx = size * 0.5f
        val cy = size * 0.5f
        val r = size * 0.27f
        val path = Path().apply {
            for (i in 0 until 6) {
                // -90 degrees points straight above the centre because canvas y grows downward;
                // each step then turns 60 degrees clockwise. With r = 38.88 at 144 px, the first
                // vertex is (72, 33.12).
                val angle = -90.0 + 60.0 * i
                val rad = angle * Math.PI / 180.0
                val px = cx + r * cos(rad).toFloat()
                val py = cy + r * sin(rad).toFloat()
                if (i == 0) moveTo(px, py) else lineTo(px, py)
            }
            close()
        }
        val hexPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF18191D.toInt() }
        canvas.drawPath(path, hexPaint)

        // The triangle is drawn over the filled hexagon, and its vertices, scaled by r, stay
        // inside the hexagon outline, so it reads as one face of the cube.
        val leftFace = Path().apply {
            moveTo(cx, cy - r * 0.86f)
            lineTo(cx + r * 0.76f, cy - r * 0.43f)
            lineTo(cx, cy + r * 0.06f)
            close()
        }
        val facePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
        canvas.drawPath(leftFace, facePaint)
    }

    private fun drawCodexBadge(canvas: Canvas, size: Float) {
        // A 0.24 inset makes the badge 52% of the edge: at 144 px it spans 34.56 to 109.44, with
        // width 74.88 and corner radius 22.46.
        val inset = size * 0.24f
        val rect = RectF(inset, inset, size - inset, size - inset)
        val cornerR = rect.width() * 0.3f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                rect.left, rect.top, rect.right, rect.bottom,
                intArrayOf(0xFF7B8FF8.toInt(), 0xFF394CF2.toInt()),
                floatArrayOf(0f, 1f), Shader.TileMode.CLAMP,
            )
        }
        canvas.drawRoundRect(rect, cornerR, cornerR, paint)

        val greaterPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            // The stroke width follows the badge width (8.24 at 144 px). The same paint is reused
            // for the underscore line, so both strokes match.
            strokeWidth = rect.width() * 0.11f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            color = Color.WHITE
        }
        val greaterPath = Path().apply {
            moveTo(rect.left + rect.width() * 0.28f, rect.top + rect.height() * 0.36f)
            lineTo(rect.left + rect.width() * 0.46f, rect.top + rect.height() * 0.5f)
            lineTo(rect.left + rect.width() * 0.28f, rect.top + rect.height() * 0.64f)
        }
        canvas.drawPath(greaterPath, greaterPaint)

        canvas.drawLine(
            rect.left + rect.width() * 0.55f, rect.top + rect.height() * 0.64f,
            rect.left + rect.width() * 0.74f, rect.top + rect.height() * 0.64f,
            greaterPaint,
        )
    }

    private fun drawAntigravityChevron(canvas: Canvas, size: Float) {
        // Six points trace an inverted V. The apex is at (0.5, 0.25) and the outer feet at 0.24
        // and 0.76 on the 0.72 baseline. A notch rises to 0.48 between the inner feet.
        val path = Path().apply {
            moveTo(size * 0.5f, size * 0.25f)
            lineTo(size * 0.76f, size * 0.72f)
            lineTo(size * 0.62f, size * 0.72f)
            lineTo(size * 0.5f, size * 0.48f)
            lineTo(size * 0.38f, size * 0.72f)
            lineTo(size * 0.24f, size * 0.72f)
            close()
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                size * 0.5f, size * 0.25f,
                size * 0.5f, size * 0.72f,
                intArrayOf(0xFFF3842E.toInt(), 0xFF4F6BF6.toInt()),
                floatArrayOf(0f, 1f), Shader.TileMode.CLAMP,
            )
        }
        canvas.drawPath(path, paint)
    }

    private fun drawKiroGhost(canvas: Canvas, size: Float) {
        // The body is 42% wide and 50% tall (60.48 by 72 at 144 px). A corner radius of 48% of the
        // width nearly halves it, rounding the top and bottom into arcs.
        val rect = RectF(size * 0.29f, size * 0.24f, size * 0.71f, size * 0.74f)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF7C3AED.toInt() }
        canvas.drawRoundRect(rect, rect.width() * 0.48f, rect.width() * 0.48f, paint)
        val eyePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        val eyeR = rect.width() * 0.09f
        canvas.drawCircle(rect.left + rect.width() * 0.37f, rect.top + rect.height() * 0.44f, eyeR, eyePaint)
        canvas.drawCircle(rect.left + rect.width() * 0.63f, rect.top + rect.height() * 0.44f, eyeR, eyePaint)
    }

    /**
     * Soul orb —— bodyColor 圆形本体 + 两个浅色小 rounded rect 做 sprite 眼睛。
     */
    private fun drawSoulOrb(canvas: Canvas, size: Float, bodyColor: Int) {
        val center = size * 0.5f
        val radius = size * 0.31f

        // orb 本体
        val orbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bodyColor }
        canvas.drawCircle(center, center, radius, orbPaint)

        // sprite 眼睛
        val eyePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFBFBF7.toInt() }
        // Saving and restoring around the rotation limits the -9 degree turn about the centre to
        // the two eyes and leaves the canvas untransformed afterwards.
        canvas.save()
        canvas.rotate(-9f, center, center)
        val leftWidth = radius * 0.24f
        val leftHeight = radius * 0.48f
        val leftX = center - radius * 0.14f
        val leftY = center - radius * 0.04f
        // The corner radius equals the eye width, more than half of it, so the canvas scales it
        // down and each eye draws as a pill. At 144 px radius is 44.64, making the left eye 10.71
        // by 21.43.
        canvas.drawRoundRect(
            RectF(leftX - leftWidth * 0.5f, leftY - leftHeight * 0.5f, leftX + leftWidth * 0.5f, leftY + leftHeight * 0.5f),
            leftWidth, leftWidth,
            eyePaint,
        )
        val rightWidth = radius * 0.19f
        val rightHeight = radius * 0.43f
        val rightX = center + radius * 0.34f
        val rightY = center - radius * 0.08f
        canvas.drawRoundRect(
            RectF(rightX - rightWidth * 0.5f, rightY - rightHeight * 0.5f, rightX + rightWidth * 0.5f, rightY + rightHeight * 0.5f),
            rightWidth, rightWidth,
            eyePaint,
        )
        canvas.restore()
    }

    /** 未知 vendor 默认 mark */
    private fun drawJadeMark(canvas: Canvas, size: Float) {
        val center = size * 0.5f
        // markSize is a half-extent: the arc's bounding square is twice it, 72 px across at 144
        // px.
        val markSize = size * 0.25f

        // 外圈弧
        val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = size * 0.075f
            strokeCap = Paint.Cap.ROUND
            color = 0xFF0E0F12.toInt()
        }
        // Arc angles run clockwise from the positive x axis. Starting at -12 and sweeping 293.8
        // degrees leaves a 66.2 degree opening, and useCenter false draws only the stroke, not a
        // wedge.
        canvas.drawArc(
            RectF(center - markSize, center - markSize, center + markSize, center + markSize),
            -12f, 293.8f, false, arcPaint,
        )

        // 叶片高光（渐变 dot）
        val leafFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                center - markSize * 0.3f, center - markSize * 0.5f,
                center + markSize * 0.5f, center,
                intArrayOf(0xFF60A5FA.toInt(), 0xFF2563EB.toInt()),
                floatArrayOf(0f, 1f), Shader.TileMode.CLAMP,
            )
        }
        // Both dots share one gradient laid across the upper right of the mark, so each dot shows
        // only the slice at its own position.
        canvas.drawCircle(center - markSize * 0.16f, center - markSize * 0.26f, size * 0.036f, leafFillPaint)
        canvas.drawCircle(center + markSize * 0.26f, center - markSize * 0.42f, size * 0.033f, leafFillPaint)

        // 两段 stick rod
        val stickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = size * 0.064f
            strokeCap = Paint.Cap.ROUND
            color = 0xFF0E0F12.toInt()
        }
        canvas.drawLine(
            center - markSize * 0.08f, center - markSize * 0.03f,
            center + markSize * 0.03f, center + markSize * 0.2f,
            stickPaint,
        )
        canvas.drawLine(
            center + markSize * 0.35f, center - markSize * 0.2f,
            center + markSize * 0.44f, center + markSize * 0.02f,
            stickPaint,
        )
    }

    /**
     * Returns null for null, empty or whitespace-only input, and for anything Color.parseColor
     * rejects, such as a hex string with the wrong digit count.
     */
    private fun parseHexColor(hex: String?): Int? {
        if (hex.isNullOrBlank()) return null
        return try {
            // Trimming lets padded input parse, yet the cache key uses the untrimmed value, so "
            // #112233" and "#112233" are cached separately.
            Color.parseColor(hex.trim())
        } catch (_: Throwable) {
            null
        }
    }
}
