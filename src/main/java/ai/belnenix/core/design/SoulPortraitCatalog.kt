/*
 * Maps soul ids to portrait drawables, which SoulPortraitMedallion uses to choose between a
 * portrait and its fallback. A null or unlisted id yields null.
 */
package ai.belnenix.core.design

import ai.belnenix.app.R

/**
 * 角色立绘查表：按 soul id（忽略首尾空白和大小写）返回对应的 drawable，未收录返回 null。
 */
object SoulPortraitCatalog {

    /**
     * Every key is lowercase, so matching depends on this trim and lowercase step.
     */
    fun drawableRes(id: String?): Int? = when (id?.trim()?.lowercase()) {
        "linche" -> R.drawable.portrait_linche
        "qinghe" -> R.drawable.portrait_qinghe
        "zhiwei" -> R.drawable.portrait_zhiwei
        "jue"    -> R.drawable.portrait_jue
        "amara"  -> R.drawable.portrait_amara
        "devan"  -> R.drawable.portrait_devan
        "freja"  -> R.drawable.portrait_freja
        "luxun"  -> R.drawable.portrait_luxun
        "soren"  -> R.drawable.portrait_soren
        "suyan"  -> R.drawable.portrait_suyan
        "mingshu" -> R.drawable.portrait_mingshu
        "huaijin" -> R.drawable.portrait_huaijin
        else -> null
    }
}
