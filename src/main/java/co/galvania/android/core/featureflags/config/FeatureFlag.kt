/*
 * Feature flags, looked up in the config by their enum name.
 */
package co.galvania.android.core.featureflags.config

enum class FeatureFlag {
    MEASUREMENTS
}
