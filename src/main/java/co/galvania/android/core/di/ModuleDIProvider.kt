package co.galvania.android.core.di

import org.koin.core.module.Module

/** Gives the Koin definitions a module brings into the app's graph. */
interface ModuleDIProvider {
    val koinModule: Module
}
