/*
 * Registers the extension framework's Koin singletons: the Retrofit API, created from the shared
 * Retrofit instance, and the service, which receives the API, the feed service and the user
 * provider by type.
 */
package co.galvania.android.extensionframework

import co.galvania.android.core.di.ModuleDIProvider
import co.galvania.android.extensionframework.api.ExtensionFrameworkApi
import co.galvania.android.extensionframework.api.ExtensionFrameworkService

import org.koin.dsl.module

import retrofit2.Retrofit

object ExtensionFrameworkDI : ModuleDIProvider {
    override val koinModule = module {
        single { get<Retrofit>().create(ExtensionFrameworkApi::class.java) }
        single { ExtensionFrameworkService(get(), get(), get()) }
    }
}
