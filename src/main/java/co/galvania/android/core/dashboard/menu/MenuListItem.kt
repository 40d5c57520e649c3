package co.galvania.android.core.dashboard.menu

import android.net.Uri

/** An entry of the dashboard menu that opens [uri]. */
data class MenuListItem(
    val iconResource: Int,
    val elementID: String,
    val titleResourceId: Int,
    val displayName: Int,
    val keywords: MenuListItemKeyword,
    val descriptionResourceId: Int,
    val uri: Uri,
    val moduleName: String
)

/** The search keywords of a menu item, as a string resource. */
data class MenuListItemKeyword(val keywordsResourceId: Int?)
