package co.galvania.android.core.permission.module

/** A permission a module asks the user for. */
interface IModulePermission {
    val permission: String
}
