package co.galvania.android.core.forms

/** Provider of forms; a dependency of UserProvider with no members in use. */
class FormsProvider
