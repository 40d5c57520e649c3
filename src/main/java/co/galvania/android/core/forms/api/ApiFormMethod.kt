package co.galvania.android.core.forms.api

/** HTTP method a form is submitted with. */
enum class ApiFormMethod {
    GET, POST, PUT, DELETE
}
