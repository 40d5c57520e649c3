package co.galvania.android.core.featureflags

import co.galvania.android.core.featureflags.config.FeatureFlag

import com.obravia.android.spencer.core.config.SpencerConfig

import org.koin.core.KoinComponent
import org.koin.core.get

/** Feature flags, as the app config sets them. */
object SPFeatureFlagProvider : KoinComponent {
    fun isFeatureEnabled(flag: FeatureFlag): Boolean = get<SpencerConfig>().featureFlags[flag.name] == true
}
