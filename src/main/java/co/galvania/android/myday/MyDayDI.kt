/*
 * Declares My Day's Koin singletons: the Retrofit API and the sync service that uses it.
 */
package co.galvania.android.myday

import co.galvania.android.core.di.ModuleDIProvider
import co.galvania.android.myday.api.IMyDayService
import co.galvania.android.myday.api.MyDaySyncService

import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

import retrofit2.Retrofit

/** Koin definitions of the My Day API and sync service. */
object MyDayDI : ModuleDIProvider {
    override val koinModule: Module = module {
        single { get<Retrofit>().create(IMyDayService::class.java) }
        // The sync service gets the Android context from Koin, so Koin must be started with
        // androidContext before this is resolved.
        single { MyDaySyncService(androidContext(), get()) }
    }
}
