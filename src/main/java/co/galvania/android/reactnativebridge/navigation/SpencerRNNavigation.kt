package co.galvania.android.reactnativebridge.navigation

import android.content.Context
import com.obravia.android.spencer.core.language.LocaleManager
import org.koin.core.KoinComponent
import org.koin.core.get
import java.lang.reflect.Field

/**
 * Builds the initial properties of a React Native screen: the module's strings, its name and the
 * preferred language.
 */
object SpencerRNNavigation : KoinComponent {

    /**
     * Each R.string field of [stringFields] (only those starting with [moduleName] when
     * [onlyModuleStrings]) becomes `field name -> translated string`.
     */
    fun getInitialProperties(
        moduleName: String,
        context: Context,
        stringFields: Array<Field> = emptyArray(),
        onlyModuleStrings: Boolean = true
    ): Map<String, Any> {
        val properties = HashMap<String, Any>()
        stringFields
            .filter { !onlyModuleStrings || it.name.startsWith(moduleName) }
            .forEach { properties[it.name] = context.getString(it.getInt(null)) }
        properties["moduleName"] = moduleName
        properties["language"] = get<LocaleManager>().fetchPreferredLocale().language
        return properties
    }
}
