/*
 * A news topic in the app's own model, with its id and name.
 */
package co.galvania.android.news.model

data class NewsTopic(val id: Int, val name: String)
