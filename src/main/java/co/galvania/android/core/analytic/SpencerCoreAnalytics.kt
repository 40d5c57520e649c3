package co.galvania.android.core.analytic

/** Entry to the app's analytics trackers. */
class SpencerCoreAnalytics(val spencerModuleAnalytics: SpencerModuleAnalytics)
