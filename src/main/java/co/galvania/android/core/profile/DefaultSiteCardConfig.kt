package co.galvania.android.core.profile

/** Texts of the card asking the user to choose a default site. */
data class DefaultSiteCardConfig(
    val title: String,
    val body: String,
    val buttonText: String
)
